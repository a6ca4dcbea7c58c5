/*
 * Main settings screen. onCreate loads preferences from XML and fills the repeat-count and
 * TTS-language lists with parallel entry/value arrays. It builds titles and summaries from format
 * strings and disables sections the device cannot support. It then registers itself as the click
 * listener and two shared change listeners. onPreferenceClick dispatches by comparing the clicked
 * key with string resources, and refresh reloads settings through SettingsLoadTask on a new
 * thread.
 */
package com.melranex.shouter;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.melranex.shouter.service.BasePreferenceActivity;
import com.melranex.shouter.service.ShakeSupport;

import java.util.Locale;

public class ShouterActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Evaluated once when the class loads. JELLY_BEAN_MR2 is API level 18, the level named in the
     * disabled notification summary.
     */
    static boolean notificationSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

    /**
     * Display names follow the default locale; in an English one, Locale.US gives "English (United
     * States)".
     */
    private String formatLocale(Locale l) {
        return "" + l.getDisplayLanguage() + " (" + l.getDisplayCountry() + ")";
    }

    Runnable loadTask = new SettingsLoadTask(this);

    @Override
    protected void refresh() { new Thread(loadTask).start(); }

    /**
     * One instance serves all three prefix preferences, and masterChangeListener likewise serves
     * the four enable switches.
     */
    Preference.OnPreferenceChangeListener prefixChangeListener = new PrefixChangeListener(this);
    Preference.OnPreferenceChangeListener masterChangeListener = new MasterChangeListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_main);
        final String[] callEntries = {getString(R.string.repeat_zero), getString(R.string.repeat_one), getString(R.string.repeat_two), getString(R.string.repeat_while_on_call)};
        final String[] shortEntries = {getString(R.string.repeat_zero), getString(R.string.repeat_one)};
        // Matched to the entries by index, so the fourth entry, repeat_while_on_call, stores "8".
        final String[] callValues = {"0", "1", "2", "8"};
        final String[] shortValues = {"0", "1"};
        final ListPreference callRepeat = (ListPreference) getPreference(R.string.pk_call_repeat_count);
        callRepeat.setEntries(callEntries); callRepeat.setEntryValues(callValues);
        final ListPreference messageRepeat = (ListPreference) getPreference(R.string.pk_message_repeat_count);
        messageRepeat.setEntries(shortEntries); messageRepeat.setEntryValues(shortValues);
        final ListPreference notificationRepeat = (ListPreference) getPreference(R.string.pk_notif_repeat_count);
        notificationRepeat.setEntries(shortEntries); notificationRepeat.setEntryValues(shortValues);
        final String[] languageEntries = {getString(R.string.sgfc_system_default), formatLocale(Locale.US), formatLocale(Locale.UK)};
        // "0" stands for the system-default entry. The others are Locale.toString(), so Locale.US
        // gives "en_US" and Locale.UK gives "en_GB".
        final String[] languageValues = {"0", String.valueOf(Locale.US), String.valueOf(Locale.UK)};
        final ListPreference langPref = (ListPreference) getPreference(R.string.pk_setting_tts_lang);
        langPref.setEntries(languageEntries);
        langPref.setEntryValues(languageValues);
        // The lowercased label is passed as the format argument of the title string.
        getPreference(R.string.pk_setting_tts).setTitle(getString(R.string.sg_T_settings, getString(R.string.sfc_voice).toLowerCase()));
        getPreference(R.string.pk_call_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.sgfc_call_details).toLowerCase()));
        getPreference(R.string.pk_message_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.sfc_message).toLowerCase()));
        getPreference(R.string.pk_notif_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.sfc_notification).toLowerCase()));

        getPreference(R.string.pk_haf_facebook).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_haf_mailus).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_haf_changelog).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_shout_apps).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_setting_tts).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_master_silent_hrs).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_settings_voice_test).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_call_device_state).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_message_device_state).setOnPreferenceClickListener(this);
        getPreference(R.string.pk_notif_device_state).setOnPreferenceClickListener(this);

        getPreference(R.string.pk_call_prefix).setOnPreferenceChangeListener(prefixChangeListener);
        getPreference(R.string.pk_message_prefix).setOnPreferenceChangeListener(prefixChangeListener);
        getPreference(R.string.pk_notif_prefix).setOnPreferenceChangeListener(prefixChangeListener);

        getPreference(R.string.pk_master_enable).setOnPreferenceChangeListener(masterChangeListener);
        getPreference(R.string.pk_enable_call).setOnPreferenceChangeListener(masterChangeListener);
        getPreference(R.string.pk_enable_message).setOnPreferenceChangeListener(masterChangeListener);
        getPreference(R.string.pk_enable_notification).setOnPreferenceChangeListener(masterChangeListener);
        // Below API 18 the notification section is greyed out, and its summary names the version
        // it needs.
        if (!notificationSupported) {
            getPreference(R.string.pk_notification).setEnabled(false);
            getPreference(R.string.pk_notification).setSummary(getString(R.string.desc_feature_works_T_or_above, "Android 4.3 (Jellybean MR2)"));
        }
        boolean shakeSupport = ShakeSupport.isSupported(this);
        getPreference(R.string.pk_master_shake).setEnabled(shakeSupport);
        // Uses the resource-id overload of setSummary, choosing the text by the same flag that
        // enables the preference.
        getPreference(R.string.pk_master_shake).setSummary(shakeSupport ? R.string.desc_shake_to_mute : R.string.desc_feature_not_supported);
        // Without telephony the call and message sections are disabled, and each gets a summary
        // explaining why.
        boolean phoneSupport = hasTelephony();
        getPreference(R.string.pk_call).setEnabled(phoneSupport);
        getPreference(R.string.pk_message).setEnabled(phoneSupport);
        if (!phoneSupport) {
            getPreference(R.string.pk_call).setSummary(R.string.desc_feature_requires_telephony);
            getPreference(R.string.pk_message).setSummary(R.string.desc_feature_requires_telephony);
        }

        getPreference(R.string.pk_notification).setTitle(formatTitle(R.string.sfc_notification, 0));
        getPreference(R.string.pk_call).setTitle(formatTitle(R.string.sfc_call, 0));
        getPreference(R.string.pk_message).setTitle(formatTitle(R.string.sfc_message, 0));

        // Runs last, after every preference has its entries, titles and listeners.
        finishSetup();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are compared with string resources in order, and the first match wins. The three
        // device-state keys share one handler, which receives the key to tell them apart.
        String key = preference.getKey();
        if (key.equals(getString(R.string.pk_haf_mailus)))
            mailUs();
        else if (key.equals(getString(R.string.pk_haf_facebook)))
            openFacebook();
        else if (key.equals(getString(R.string.pk_haf_rateus)))
            rateApp();
        else if (key.equals(getString(R.string.pk_haf_share)))
            shareApp();
        else if (key.equals(getString(R.string.pk_haf_changelog)))
            showChangelog(true);
        else if (key.equals(getString(R.string.pk_shout_apps))) {
            startActivity(AppSelectionActivity.newIntent(this));
        }
        else if (key.equals(getString(R.string.pk_setting_tts)))
            openTtsSettings();
        else if (key.equals(getString(R.string.pk_settings_voice_test)))
            testVoice();
        else if (key.equals(getString(R.string.pk_master_silent_hrs)))
            openSilentHours();
        else if (key.equals(getString(R.string.pk_call_device_state)) || key.equals(getString(R.string.pk_message_device_state)) || key.equals(getString(R.string.pk_notif_device_state)))
            showDeviceStateDialog(key);
        // Returning false reports the click as unhandled, so the preference's own default
        // behaviour still runs.
        return false;
    }

}
