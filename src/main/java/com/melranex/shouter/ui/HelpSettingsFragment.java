/*
 * Help and feedback settings screen. Five preferences share one click listener, which picks by key
 * between email, the Facebook page, the changelog, rating and sharing. The email helper fills the
 * subject with the app version name and code, the Android API level and the default locale.
 */
package com.melranex.shouter.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;

import java.util.Locale;

public class HelpSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        setPreferencesFromResource(R.xml.help_settings, str);
        // Registering this fragment as the listener sends all five clicks through
        // onPreferenceClick.
        findPreferenceAt(R.string.pk_haf_facebook).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_haf_mailus).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_haf_changelog).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_haf_rateus).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_haf_share).setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Sets the activity title whenever the menu is built for this screen.
        getActivity().setTitle(R.string.category_help_feedback);
    }

    @Override
    public void onSettingsReady() {
    }

    protected void composeFeedbackEmail() {
        final Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@mail.example", null));
        // Stays null if reading the default locale throws, and the subject then ends with "Locale
        // : null".
        String locale = null;
        try {
            locale = Locale.getDefault().toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // With version 2.1, code 21, API 28 and locale en_US, the subject reads "Shouter v:2.1
        // (21, Android : 28, Locale : en_US)".
        intent.putExtra("android.intent.extra.SUBJECT", "Shouter v:" + ShouterUtils.getVersionName(context.getApplicationContext(), context.getPackageName()) + " (" + ShouterUtils.getVersionCode(context.getApplicationContext(), context.getPackageName()) + ", Android : " + Build.VERSION.SDK_INT + ", Locale : " + locale + ")");
        final Intent createChooser = Intent.createChooser(intent, "Send email...");
        createChooser.addFlags(268435456);
        startActivity(createChooser);
    }

    public void openFacebookPage() {
        try {
            // Opens the page in the Facebook app when it is installed
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("fb://profile/000000000000000")));
        } catch (Exception e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/example-page")));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pk_haf_mailus))) {
            composeFeedbackEmail();
        } else if (key.equals(getString(R.string.pk_haf_facebook))) {
            openFacebookPage();
        } else if (key.equals(getString(R.string.pk_haf_changelog))) {
            showChangelog(true);
        } else if (key.equals(getString(R.string.pk_haf_rateus))) {
            showFeedback();
        } else if (key.equals(getString(R.string.pk_haf_share))) {
            shareApp();
        }
        // Returning false leaves the click unconsumed for default handling.
        return false;
    }
}
