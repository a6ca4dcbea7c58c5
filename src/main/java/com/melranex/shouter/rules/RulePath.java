/*
 * Parses a rule string of the form type@key<regex>[group] into its four parts; strings not in that
 * form give null.
 */
package com.melranex.shouter.rules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulePath {

    public final String type;
    public final String key;
    public final String regex;
    public final int group;

    private RulePath(String type, String key, String regex, int group) {
        this.type = type;
        this.key = key;
        this.regex = regex;
        this.group = group;
    }

    private static final Pattern  PATTERN = Pattern.compile("^(\\w+)@(\\S*)<(\\w*)>\\[(\\d*)\\]$");

    public static RulePath parse(String path) {
        Matcher matcher = PATTERN.matcher(path);
        if (!matcher.matches()) return null;

        int group = -1;
        try {
            group = Integer.parseInt(matcher.group(4));
        } catch (Exception e) {
            // no group index given, keep -1
        }

        return new RulePath(matcher.group(1), matcher.group(2), matcher.group(3), group);
    }

}
