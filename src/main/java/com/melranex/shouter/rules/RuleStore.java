/*
 * A named set of notification rules keyed by package, plus the named regexes those rules refer to.
 * load reads the set as JSON from default shared preferences, where the sync code stores it, and
 * otherwise builds a fallback for "message" and "call". getModel picks a package's rule or the
 * default tool's rule.
 */
package com.melranex.shouter.rules;

import android.app.Notification;
import android.content.Context;
import android.preference.PreferenceManager;

import com.melranex.shouter.util.GsonFactory;

import java.util.HashMap;
import java.util.Map;

public class RuleStore {

    public final String name;
    public final String defaultTool;
    public final long modified;

    final Map<String, String> regexes = new HashMap<>();
    final Map<String, NotificationRule> models = new HashMap<>();

    public RuleStore(String name, String defaultTool, long modified) {
        this.name = name;
        this.modified = modified;
        this.defaultTool = defaultTool;
    }

    public static RuleStore load(Context context, String name) {
        String storedJson = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey(name), null);
        RuleStore store = null;
        if (storedJson != null) {
            store = GsonFactory.getGson().fromJson(storedJson, RuleStore.class);
        }
        // Without stored JSON, "message" gets a rule reading the text extra as the message and
        // "call" a rule with no message paths. Both read the title extra for the name, and any
        // other name returns null.
        if (store == null) {
            NotificationRule rule = null;
            if ("message".equals(name)) {
                store = new RuleStore(name, "default", 0L);
                rule = new NotificationRule(store.defaultTool, "msg", null, false);
                rule.messageRules.add("extras@" + Notification.EXTRA_TEXT + "<>[0]");
            } else if ("call".equals(name)) {
                store = new RuleStore(name, "com.android.dialer", 0L);
                rule = new NotificationRule(store.defaultTool, "call", null, true);
            }
            if (rule != null) {
                rule.nameRules.add("extras@" + Notification.EXTRA_TITLE + "<>[0]");
                store.models.put(store.defaultTool, rule);
            }
        }
        return store;
    }

    /**
     * Shared with the sync code, which writes each downloaded store under this key.
     */
    public static String prefKey(String name) {
        return "pkdbserprx_" + name;
    }

    public String getRegex(String key) {
        return regexes.get(key);
    }

    /**
     * Packages without their own rule fall back to the rule under defaultTool, which may also be
     * null.
     */
    public NotificationRule getModel(String packageName) {
        NotificationRule rule = models.get(packageName);
        if (rule == null) {
            rule = models.get(defaultTool);
        }
        return rule;
    }
}
