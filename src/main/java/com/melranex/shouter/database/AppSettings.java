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

    private static Map.Entry<String, Locale> cachedLocale;

    private static final Pattern LOCALE_PATTERN = Pattern.compile("^([^_]*)(_([^_]*)(_#(.*))?)?$");
    public static final String[] LANGUAGES = new String[] {null, "en", "de", "ru", "es"};

    SharedPreferences prefs;
    private ContentResolver resolver;
    private Resources resources;
    Context context;

    private TimePrefs listLayer;
    private MessageShoutSource ruleStore;
    private CallShoutSource historyStore;
    private NotificationShoutSource profileStore;
    private ReminderShoutSource appStore;
    private LocationShoutSource filterStore;
    private BatteryShoutSource silentStore;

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




    public TimePrefs getListStore() {
        if (listLayer == null) listLayer = new TimePrefs(this);
        return listLayer;
    }

    public MessageShoutSource getGroupStore() {
        if (ruleStore == null) ruleStore = new MessageShoutSource(this);
        return ruleStore;
    }

    public CallShoutSource getRuleStore() {
        if (historyStore == null) historyStore = new CallShoutSource(this);
        return historyStore;
    }

    public NotificationShoutSource getHistoryStore() {
        if (profileStore == null) profileStore = new NotificationShoutSource(this);
        return profileStore;
    }

    public ReminderShoutSource getProfileStore() {
        if (appStore == null) appStore = new ReminderShoutSource(this);
        return appStore;
    }

    public BatteryShoutSource getSilentStore() {
        if (silentStore == null) silentStore = new BatteryShoutSource(this);
        return silentStore;
    }

    public LocationShoutSource getFilterStore() {
        if (filterStore == null) filterStore = new LocationShoutSource(this);
        return filterStore;
    }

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

    private void addUnique(List<String> packages, List<String> p) {
        if (p == null || p.isEmpty()) return;
        for (String t : p) if (!packages.contains(t)) packages.add(t);
    }

    public List<String> collectPackages() {
        ArrayList<String> packages = new ArrayList<>();
        addUnique(packages, getRuleStore().getRequiredPermissions());
        addUnique(packages, getGroupStore().getRequiredPermissions());
        addUnique(packages, getListStore().getRequiredPermissions());
        addUnique(packages, getFilterStore().getRequiredPermissions());
        addUnique(packages, getSilentStore().getRequiredPermissions());
        addUnique(packages, getHistoryStore().getRequiredPermissions());
        return packages;
    }

    public interface StateFlags {
        boolean isSilent();
        boolean isVisible();
        boolean isActive();
    }
    public interface Notifier {
        String getTitle();
        String getBody();
        void post(boolean state, String title, String body);

        void dismiss();

        StringBuilder appendLine(boolean state, String title, String body, StringBuilder sb);
    }

}
