/*
 * Reads and writes the spoken-time settings in shared preferences, using resource-string keys, and
 * works out when the next time announcement should fire. getInterval gives the period length in
 * minutes. getTimeSlots gives the chosen period indexes, counted from midnight, for that length.
 * getNextTriggerTime combines the two. formatTime takes a formatId that follows
 * TIME_FORMAT_OPTIONS order. Repeat count and interval are stored as strings and fall back to 0
 * and 180 when they can't be parsed.
 */
package com.melranex.shouter.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melranex.shouter.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TimePrefs extends BaseShoutSource {
    /**
     * The index matches formatId: 0 selects the 12-hour pattern in formatTime, and any other value
     * selects the 24-hour one.
     */
    public final String[] TIME_FORMAT_OPTIONS = {
            "AM/PM \n (03:00 PM)",
            "24 hrs \n (15:00)"
    };

    private List<String> bootPermissions;

    TimePrefs(AppSettings settings) {
        super(settings, 4);
    }

    /**
     * Appends to the given builder, or to a new one when sb is null. Example: 15:00 with prefix
     * "Time" and formatId 0 gives "Time 3:00 PM" in an English locale. An empty or null prefix
     * adds no leading space.
     */
    public StringBuilder formatTime(Calendar cal, String defaultPrefix, int formatId, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        if (!TextUtils.isEmpty(defaultPrefix)) {
            sb.append(defaultPrefix).append(" ");
        }
        String format = formatId == 0 ? "h:mm aa" : "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sb.append(sdf.format(cal.getTime()));
        return sb;
    }

    /**
     * Slots are stored per interval length, as a comma-joined list under the slot key plus the
     * interval, so each interval reads its own list. A missing or empty value yields an empty set.
     */
    public Set<Integer> getTimeSlots(int interval) {
        String intervalString = prefs.getString(getResString(R.string.pk_time_index) + interval, null);
        Set<Integer> timeSlots = new HashSet<>();
        if (!TextUtils.isEmpty(intervalString)) {
            String[] slots = TextUtils.split(intervalString, ",");
            for (String slot : slots) {
                timeSlots.add(Integer.parseInt(slot));
            }
        }
        return timeSlots;
    }

    /**
     * Removing the key for a null or empty set means getTimeSlots later returns an empty set
     * instead of parsing an empty string.
     */
    public void setTimeSlots(int interval, Set<Integer> slots) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        String key = getResString(R.string.pk_time_index) + interval;
        if (slots != null && slots.size() > 0) {
            String joined = TextUtils.join(",", slots);
            editPrefs.putString(key, joined);
        } else {
            editPrefs.remove(key);
        }
        editPrefs.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void savePrefix(String prefix, int formatId) {
        prefs.edit()
                .putString(getResString(R.string.pk_time_prefix), prefix)
                .putInt(getResString(R.string.pk_time_format_id), formatId)
                .commit();
    }

    @Override
    public final boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ts_screen_off_only), false);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ts_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ts_on_silent), false);
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_time), true);
    }

    @Override
    public int getStream() {
        String streamStr = prefs.getString(getResString(R.string.pk_time_stream), null);
        return TextUtils.isEmpty(streamStr) ? -1 : Integer.parseInt(streamStr);
    }

    @Override
    public List<String> getRequiredPermissions() {
        // Built once and cached, so every call returns the same list instance.
        if (bootPermissions == null) {
            bootPermissions = new ArrayList<>(1);
            bootPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        return bootPermissions;
    }

    public boolean isExactEnabled() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ts_exact), false);
    }

    public int getRepeatCount() {
        try {
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_time_repeat_count), "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public String getPrefix() {
        try {
            return prefs.getString(getResString(R.string.pk_time_prefix), getResString(R.string.default_prefix_time));
        } catch (Exception ex) {
            return getResString(R.string.default_prefix_time);
        }
    }

    /**
     * Midnight today is the origin. intrvl is the index of the period now running, and the result
     * is midnight plus the start of the first later chosen period. Example: interval 180 at 10:30
     * gives intrvlMs 10,800,000 and intrvl 3. With slots {5}, the probe finds i=2, so the result
     * is midnight plus 15 hours, which is 15:00.
     */
    public long getNextTriggerTime() {
        int intrvlMins = getInterval();
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long intrvlMs = intrvlMins * 60 * 1000;
        int intrvl = (int) ((currentTime - cal.getTimeInMillis()) / intrvlMs);
        Set<Integer> slots = getTimeSlots(intrvlMins);
        // With no slots, or none among the next 99 indexes, this default picks the next period
        // boundary, e.g. 12:00 in the example above.
        int nxtSlot = 1;
        if (slots != null && slots.size() > 0) {
            for (int i = 1; i < 100; i++) {
                int probeIntervalIndex = intrvl + i;
                if (slots.contains(probeIntervalIndex)) {
                    nxtSlot = i;
                    break;
                }
            }
        }

        long delay = intrvl + nxtSlot;
        delay *= intrvlMs;
        long today = cal.getTimeInMillis();
        long wakeupTime = today + delay;
        return wakeupTime;
    }

    public int getFormatId() {
        return prefs.getInt(getResString(R.string.pk_time_format_id), 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void clearPrefix() {
        prefs.edit()
                .remove(getResString(R.string.pk_time_prefix))
                .remove(getResString(R.string.pk_time_format_id))
                .commit();
    }

    public int getInterval() {
        try {
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_time_interval), "180"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 180;
        }
    }
}
