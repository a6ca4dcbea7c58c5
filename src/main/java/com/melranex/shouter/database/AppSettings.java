/*
 * Central access point for the app's user settings. It reads toggles, language and speech options
 * from the default shared preferences, and it asks the content provider whether the current hour
 * is a silent slot. It also lazily builds one object per shout source, plus the time preferences,
 * each created with this instance so they share the same preferences and context. isEnabled
 * combines the master switch, the silent-hours lookup and an install check into one gate, and
 * collectPermissions gathers what the sources declare.
 */
package com.melranex.shouter.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.ShouterUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSettings {

    /**
     * Last locale id passed to parseLocale together with the Locale it produced; there is a single
     * entry, so each new id replaces it.
     */
    private static Map.Entry<String, Locale> cachedLocale;

    /**
     * Group 1 is the language, group 3 the part after the first underscore, group 5 whatever
     * follows an underscore-hash pair; groups 2 and 4 only make the trailing parts optional.
     */
    private static final Pattern LOCALE_PATTERN = Pattern.compile("^([^_]*)(_([^_]*)(_#(.*))?)?$");
    /**
     * Indexed by the stored app-language setting; entry 0 is null, so the default setting value of
     * 0 yields no code.
     */
    public static final String[] LANGUAGES = new String[] {null, "en", "de", "ru", "es"};

    SharedPreferences prefs;
    private ContentResolver resolver;
    private Resources resources;
    Context context;

    private TimePrefs timePrefs;
    private MessageShoutSource messageSource;
    private CallShoutSource callSource;
    private NotificationShoutSource notificationSource;
    private ReminderShoutSource reminderSource;
    private LocationShoutSource locationSource;
    private BatteryShoutSource batterySource;

    /**
     * Returns the instance held by the application object, so callers passing any Context share
     * one settings object and its cached sources.
     */
    public static AppSettings from(Context context) {
        return ((ShouterApplication) context.getApplicationContext()).getDatabase();
    }

    private AppSettings(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
        resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static AppSettings create(ShouterApplication application) {
        return new AppSettings(application);
    }

    private String getString(int resId) {
        return resources.getString(resId);
    }


    /**
     * Hyphens become underscores before matching, so "en-US" gives groups "en" and "US" and yields
     * new Locale("en", "US"). A language alone, as in "de", uses the one-argument constructor, and
     * text after "_#" becomes the third argument. A cached result is reused only when it is
     * non-null, so ids that produced null are parsed again each time.
     */
    public static Locale parseLocale(String localeId) {
        if (cachedLocale != null && localeId != null && localeId.equals(cachedLocale.getKey())) {
            if (cachedLocale.getValue() != null) return cachedLocale.getValue();
        }
        Locale locale = null;
        Matcher m = LOCALE_PATTERN.matcher(localeId.replace('-', '_'));
        if (m.find()) {
            if (TextUtils.isEmpty(m.group(5))) {
                if (TextUtils.isEmpty(m.group(3))) {
                    if (!TextUtils.isEmpty(m.group(1))) locale = new Locale(m.group(1));
                } else {
                    locale = new Locale(m.group(1), m.group(3));
                }
            } else {
                locale = new Locale(m.group(1), m.group(3), m.group(5));
            }
        }
        cachedLocale = new AbstractMap.SimpleEntry<>(localeId, locale);
        return locale;
    }

    /////////// DETECTION /////////////
    public boolean isInQuietHours() {
        // HOUR_OF_DAY is 0 to 23 and DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday) in local time;
        // rows in the silent-hours table must use the same numbering to match, and any matching
        // row marks the hour as silent.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean isSkippingHour = false;
        Cursor c = resolver.query(ShouterContract.SilentHours.SILENT_HOURS_URI, null,
                "hour = ? AND day = ?",
                new String[]{"" + hour, "" + day}, null);
        if(c != null) {
            isSkippingHour = c.getCount() > 0;
        }
        if (c != null) c.close();
        return isSkippingHour;
    }

    public Locale getTtsLocale() {
        String ttslocale = prefs.getString(getString(R.string.pk_setting_tts_lang), "0");
        // "0" is the stored default and means follow the device locale; en_US and en_GB map to the
        // predefined constants, anything else goes through parseLocale, and any exception there
        // falls back to the device locale.
        if("0".equals(ttslocale)) return Locale.getDefault();
        else if("en_US".equals(ttslocale)) return Locale.US;
        else if("en_GB".equals(ttslocale)) return Locale.UK;
        else {
            try {
                return parseLocale(ttslocale);
            }
            catch (Exception ignored) {
                return Locale.getDefault();
            }
        }
    }




    /**
     * Each getter below creates its object on the first call and returns that same object
     * afterwards, so all callers share its state.
     */
    public TimePrefs getTimePrefs() {
        if (timePrefs == null) timePrefs = new TimePrefs(this);
        return timePrefs;
    }

    public MessageShoutSource getMessageSource() {
        if (messageSource == null) messageSource = new MessageShoutSource(this);
        return messageSource;
    }

    public CallShoutSource getCallSource() {
        if (callSource == null) callSource = new CallShoutSource(this);
        return callSource;
    }

    public NotificationShoutSource getNotificationSource() {
        if (notificationSource == null) notificationSource = new NotificationShoutSource(this);
        return notificationSource;
    }

    public ReminderShoutSource getReminderSource() {
        if (reminderSource == null) reminderSource = new ReminderShoutSource(this);
        return reminderSource;
    }

    public BatteryShoutSource getBatterySource() {
        if (batterySource == null) batterySource = new BatteryShoutSource(this);
        return batterySource;
    }

    public LocationShoutSource getLocationSource() {
        if (locationSource == null) locationSource = new LocationShoutSource(this);
        return locationSource;
    }

    /**
     * True only when ShouterUtils.isProInstalled reports false, the master switch is on (default
     * true) and the current hour is not silent; the last test runs a provider query on every call.
     */
    boolean isEnabled() {
        return !ShouterUtils.isProInstalled(context)
                && prefs.getBoolean(getString(R.string.pk_master_enable), true) && !isInQuietHours();
    }

    public boolean isMuteShake() {
        return prefs.getBoolean(getString(R.string.pk_master_mute_shake), false);
    }

    public boolean isMuteScreenOn() {
        return prefs.getBoolean(getString(R.string.pk_master_mute_screen_on), false);
    }

    public boolean isMuteScreenOff() {
        return prefs.getBoolean(getString(R.string.pk_master_mute_screen_off), true);
    }

    public boolean isHistoryEnabled() {
        return prefs.getBoolean(getString(R.string.pk_master_history), true);
    }

    public boolean isAlwaysTrue() {
        return true;
    }

    public int getAppLanguage() {
        return prefs.getInt(getString(R.string.pk_setting_app_lang), 0);
    }

    public String getLanguageCode() {
        // Example: a stored value of 3 gives "ru".
        return LANGUAGES[getAppLanguage()];
    }

    public float getTtsPitch() {
        return prefs.getFloat(getString(R.string.pk_setting_tts_pitch), 1.0f);
  }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getVoiceTestText() {
        return prefs.getString(getString(R.string.pk_settings_voice_test), getString(R.string.rateus_description));
    }

    /**
     * Appends each entry of p not already present, keeping first-seen order; null or empty lists
     * are ignored.
     */
    private void addUnique(List<String> permissions, List<String> p) {
        if (p == null || p.isEmpty()) return;
        for (String t : p) if (!permissions.contains(t)) permissions.add(t);
    }

    /**
     * Sources are asked in a fixed order (call, message, time, location, battery, notification),
     * so the returned list is stable and has no duplicates.
     */
    public List<String> collectPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        addUnique(permissions, getCallSource().getRequiredPermissions());
        addUnique(permissions, getMessageSource().getRequiredPermissions());
        addUnique(permissions, getTimePrefs().getRequiredPermissions());
        addUnique(permissions, getLocationSource().getRequiredPermissions());
        addUnique(permissions, getBatterySource().getRequiredPermissions());
        addUnique(permissions, getNotificationSource().getRequiredPermissions());
        return permissions;
    }

    public interface StateFlags {
        boolean isHeadphoneOnly();
        boolean isAllowedOnSilent();
        boolean isScreenOffOnly();
    }
    public interface Notifier {
        String getPrefix();
        String getSuffix();
        void saveFormat(boolean state, String prefix, String suffix);

        void resetFormat();

        StringBuilder appendLine(boolean state, String prefix, String suffix, StringBuilder sb);
    }

}
