/*
 * Checks notification rules: rule paths parse as type@key<regex>[group], and extraction tries
 * rules in order and returns the first value found. It also checks that rule stores fall back to a
 * default model, or come back null for an unknown store.
 */
package com.melranex.shouter.rules;

import android.app.Notification;

import com.melranex.shouter.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NotificationRuleTest {
    @Rule
    public final Host.Device device = new Host.Device();

    @Test
    public void rulePathsParseTypeKeyRegexAndGroup() {
        RulePath path = RulePath.parse("extras@android.title<num>[2]");
        assertEquals(Arrays.asList("extras", "android.title", "num", 2),
                Arrays.asList(path.type, path.key, path.regex, path.group));
        // Empty group brackets give -1, and a path without "@" parses to null.
        assertEquals(-1, RulePath.parse("ticker@<>[]").group);
        assertNull(RulePath.parse("extras android.title"));
    }

    @Test
    public void extractTakesTheFirstRuleThatMatches() {
        RuleStore store = new RuleStore("message", "app", 0);
        store.regexes.put("num", "Call from (\\d+)");
        NotificationRule rule = new NotificationRule("app", null, null, false);
        // "broken" does not parse and is passed over. The second rule applies regex "num" group 1
        // to the text, and the third takes the whole ticker. At first "Missed" does not match, so
        // the ticker "Grace" wins; once the text is spannable "Call from 5550100", group 1 gives
        // "5550100".
        rule.nameRules.addAll(Arrays.asList("broken", "extras@android.text<num>[1]", "ticker@<>[0]"));
        Notification notification = new Notification.Builder(Host.app(), "c").setContentText("Missed")
                .setTicker("Grace").build();

        assertEquals("Grace", rule.extract(rule.nameRules, notification, store));
        // Apps often post styled text.
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, new android.text.SpannableString("Call from 5550100"));
        assertEquals("5550100", rule.extract(rule.nameRules, notification, store));
    }

    @Test
    public void storesFallBackToTheirDefaultTool() {
        // The unknown package "com.example.phone" falls back to the dialer model, and an unknown
        // store name loads as null.
        RuleStore call = RuleStore.load(Host.app(), "call");
        assertEquals("com.android.dialer", call.getModel("com.example.phone").packageName);
        assertEquals(true, call.getModel("com.android.dialer").ongoing);
        assertNull(RuleStore.load(Host.app(), "unknown"));
    }
}
