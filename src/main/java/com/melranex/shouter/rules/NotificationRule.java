/*
 * Describes how to read a sender name and a message from one app's notifications, identified by
 * package, category, channel and ongoing flag. extract tries a list of RulePath strings in order,
 * resolving regex names through the given RuleStore, and returns the first non-null text.
 */
package com.melranex.shouter.rules;

import android.app.Notification;
import android.os.Build;

import com.melranex.shouter.ShouterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationRule {

    public final String packageName;
    public final String channel;
    public final boolean ongoing;
    public final String category;

    public final List<String> nameRules = new ArrayList<>();
    public final List<String> messageRules = new ArrayList<>();

    public NotificationRule(String packageName, String category, String channel, boolean ongoing) {
        this.ongoing = ongoing;
        this.packageName = packageName;
        this.category = category;
        this.channel = channel;
    }

    public String extract(List<String> rules, Notification notification, RuleStore store) {
        for (String path : rules) {

            try {
                RulePath p = RulePath.parse(path);
                if (p == null) continue;
                CharSequence value = null;

                // The extras path needs API 19; any type other than extras or ticker leaves the
                // value null and moves on to the next path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "extras".equals(p.type)) {
                    value = notification.extras.getCharSequence(p.key);
                } else if ("ticker".equals(p.type)) {
                    value = notification.tickerText;
                }

                // The whole value must match the named regex. On a match, a valid group index
                // replaces the value with that group, otherwise the full text is kept; a non-match
                // discards the value.
                if (!ShouterUtils.isEmpty(p.regex) && !ShouterUtils.isEmpty(value)) {
                    Pattern pattern = Pattern.compile(store.getRegex(p.regex));
                    Matcher matcher = pattern.matcher(value);
                    if (matcher.matches()) {
                        if (p.group > -1 && matcher.groupCount() >= p.group) {
                            value = matcher.group(p.group);
                        }
                    } else {
                        value = null;
                    }
                }

                if (value != null) {
                    return value.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
