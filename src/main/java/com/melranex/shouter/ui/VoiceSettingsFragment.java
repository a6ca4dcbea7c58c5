/*
 * Voice settings screen. It creates a TextToSpeech engine when preferences are built and keeps the
 * language list disabled until onInit fills it. The list holds the system default, US, UK and
 * every locale the engine supports, with entries that read the same dropped. The test dialog saves
 * the test text and pitch, then speaks through TtsService. Changing the language speaks the test
 * text again. onDestroy stops and shuts down the engine.
 */
package com.melranex.shouter.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.service.ShoutSpeaker;
import com.melranex.shouter.service.TtsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VoiceSettingsFragment extends BasePreferenceFragment implements TextToSpeech.OnInitListener, Preference.OnPreferenceClickListener {

    private TextToSpeech tts;
    private List<Locale> locales = new ArrayList<>();

    /**
     * Names use the default locale's language, for example "English (United States)". A locale
     * with no country gives a result such as "French (---)".
     */
    private String describeLocale(Locale lc) {
        String country = lc.getDisplayCountry();
        if (TextUtils.isEmpty(country)) {
            country = "---";
        }
        return lc.getDisplayLanguage() + " (" + country + ")";
    }

    private void saveVoiceTest(EditText edit, SeekBar seekBar, DialogInterface dialogInterface, int i) {
        String spokenText = edit.getText().toString();
        int progress = seekBar.getProgress();
        // Clamps the bar to 1..200, so a pitch of 0 is never stored. Progress 150 saves 1.5f, and
        // 0 saves 0.01f.
        progress = progress <= 0 ? 1 : progress > 200 ? 200 : progress;

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(getString(R.string.pk_settings_voice_test), spokenText)
                .putFloat(getString(R.string.pk_setting_tts_pitch), progress / 100.0f)
                .commit();
        speak(spokenText);
    }

    private boolean onTtsSettingChanged(Preference preference, Object newValue) {
        // Posting defers the test speech until after this listener has returned true and the
        // preference has taken its new language value.
        ShouterApplication.from(context).getHandler().post(() -> speakTestVoice());
        return true;
    }

    private void openSystemTtsSettings() {

        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Not supported", Toast.LENGTH_SHORT).show();
        }
    }

    private void showVoiceTestDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.sgfc_voice_test);
        String testText = database.getVoiceTestText();
        View view = View.inflate(context, R.layout.dialog_voice_test, null);
        final EditText edit = view.findViewById(R.id.edittext);
        final SeekBar seekBar = view.findViewById(R.id.pitch);
        seekBar.setMax(200);
        // The saved pitch is scaled back to bar units and truncated, so 1.5f shows as 150.
        seekBar.setProgress(((int) (database.getTtsPitch() * 100)));

        edit.setText(testText);
        builder.setView(view);

        builder.setPositiveButton(R.string.sac_ok, (dlg, i) -> saveVoiceTest(edit, seekBar, dlg, i));
        builder.setNegativeButton(R.string.sfc_cancel, null);
        builder.show();
        return;
    }

    private void loadAvailableLocales() {
        boolean attempt1 = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Engine-reported languages are used when the call returns a non-null set on API
                // 21+. A null set or an exception falls through to the probe below.
                Set<Locale> localeSet = tts.getAvailableLanguages();
                if (localeSet != null) {
                    locales.addAll(localeSet);
                    attempt1 = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fall back to probing every locale the system knows about
        if (!attempt1) {
            try {
                Locale[] vsv = Locale.getAvailableLocales();
                for (Locale country : vsv) {
                    try {
                        int res = tts.isLanguageAvailable(country);

                        boolean hasVariant = (country.getVariant() != null) && country.getVariant().length() > 0;
                        boolean hasCountry = (country.getCountry() != null) && country.getCountry().length() > 0;

                        // A language-only locale needs LANG_AVAILABLE, and a locale with a country
                        // needs LANG_COUNTRY_AVAILABLE. Any locale answering
                        // LANG_COUNTRY_VAR_AVAILABLE is taken, so en_US answering only
                        // LANG_AVAILABLE is skipped.
                        if ((!hasVariant && !hasCountry && res == TextToSpeech.LANG_AVAILABLE) || (!hasVariant && hasCountry && res == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                                || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                            locales.add(country);
                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    private void speakTestVoice() {
        String voiceIntro = database.getVoiceTestText();
        speak(voiceIntro);
    }

    private void speak(String message) {

        Bundle params = ShoutSpeaker.createBundle("announcement", null);
        params.putString("content", message);
        TtsService.speak(context, params);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.voice_settings, rootKey);
        // onInit arrives later through this listener; until then the language preference below
        // stays disabled.
        tts = new TextToSpeech(context, this);

        findPreferenceAt(R.string.pk_setting_tts_lang).setEnabled(false);
        findPreferenceAt(R.string.pk_setting_tts_lang).setOnPreferenceChangeListener((v, n) -> onTtsSettingChanged((Preference) v, (Object) n));

        findPreferenceAt(R.string.pk_setting_tts).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_settings_voice_test).setOnPreferenceClickListener(this);
        return;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActionBar().setTitle(getString(R.string.sg_T_settings, getString(R.string.sfc_voice)));
        return;
    }

    @Override
    public void onSettingsReady() {

    }

    @Override
    public void onInit(int status) {
        try {
            List<String> entries = new ArrayList<>();
            List<String> entryValues = new ArrayList<>();

            entries.add(describeLocale(Locale.getDefault()) + " \n(" + getString(R.string.sgfc_system_default) + ")");
            // "0" marks the system default. The other values are Locale.toString() forms such as
            // "en_US".
            entryValues.add("0");

            entries.add(describeLocale(Locale.US));
            entryValues.add(String.valueOf(Locale.US));

            entries.add(describeLocale(Locale.UK));
            entryValues.add(String.valueOf(Locale.UK));

            // When init fails, the list still offers the three fixed entries.
            if (status == TextToSpeech.SUCCESS) {
                loadAvailableLocales();
                if (locales.size() > 0) {
                    String entry;
                    for (Locale lc : locales) {
                        entry = describeLocale(lc);
                        // Deduplication uses the display text, so an engine locale that reads like
                        // an existing entry is skipped. Entries and values are added together, so
                        // the two lists stay aligned.
                        if (!entries.contains(entry)) {
                            entries.add(entry);
                            entryValues.add(String.valueOf(lc));
                        }
                    }
                }
            }
            setListEntries(R.string.pk_setting_tts_lang, entries.toArray(new String[entries.size()]), entryValues.toArray(new String[entryValues.size()]), 0);
            findPreferenceAt(R.string.pk_setting_tts_lang).setEnabled(true);
        } catch (Exception e) {
        }
        return;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pk_settings_voice_test))) {
            showVoiceTestDialog();
        }
        else if (key.equals(getString(R.string.pk_setting_tts))) {
            openSystemTtsSettings();
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The engine created in onCreatePreferences is stopped and released here.
        tts.stop();
        tts.shutdown();
    }

}
