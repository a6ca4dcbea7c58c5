/*
 * Hosts the settings screens inside R.id.frame: a main SettingsFragment tagged "main", or one
 * section fragment at a time swapped in by showSection and tagged with its section key. Back and
 * up both return to main. A "section" extra on the starting intent or a new intent opens that
 * section directly. onCreate registers two receivers and onDestroy removes them. One refreshes the
 * open section when a specific package is added, removed or changed. The other reacts to the
 * sync-done local broadcast by recreating the activity, or by handing the result to the migration
 * dialog while a migration is running. A RuleSync presenter runs from onCreate to onDestroy.
 */
package com.melranex.shouter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.rules.RuleSync;
import com.melranex.shouter.util.ResultCallback;

public class ShouterActivity extends AppCompatActivity implements RuleSync.Callback {
    /**
     * Set when a sync result arrives during a migration. The activity then recreates once the
     * migration dialog reports false through resultCallback.
     */
    private boolean recreateOnResume;
    private RuleSync presenter;
    /**
     * Tag of the fragment in R.id.frame: "main", a section key, or null before the first
     * transaction.
     */
    private String currentSection = null;


    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only broadcasts for this one package trigger a refresh. The fragment is looked
                // up by currentSection; a missing fragment or wrong type throws, and the catch
                // swallows it.
                if ("com.melranex.places".equals(intent.getData().getSchemeSpecificPart())) {
                    BasePreferenceFragment fragment = (BasePreferenceFragment) getSupportFragmentManager().findFragmentByTag(currentSection);
                    fragment.onSettingsReady();
                }
            } catch (Exception e) {

            }
        }
    };
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every sync-done broadcast shows this toast and, after either branch, runs the daily
            // checks.
            Toast.makeText(context, "Settings applied", Toast.LENGTH_SHORT).show();
            if (MigrationDialogFragment.migrationRunning) {
                recreateOnResume = true;
                Fragment gf = getSupportFragmentManager().findFragmentByTag("ssdf");
                if (gf != null && gf instanceof MigrationDialogFragment) {
                    MigrationDialogFragment fragment = (MigrationDialogFragment) gf;
                    // The two boolean extras default to false when absent and are forwarded to the
                    // dialog.
                    fragment.scheduleResult(intent.getBooleanExtra("extra_asknotper", false), intent.getBooleanExtra("extra_oldshpres", false));
                }
            } else {
                recreateOnResume = false;
                // With no migration running, the activity is recreated at once and the flag is
                // cleared.
                ShouterActivity.this.recreate();
            }
            ShouterApplication.from(context).runDailyChecksAsync(true);
        }
    };
    private ResultCallback<Boolean> resultCallback = new ResultCallback<Boolean>() {
        @Override
        public void onResult(Boolean value) {
            // Recreates only if a sync result arrived during the migration and the dialog reported
            // false. A true value, or no pending sync, leaves the activity as it is.
            if (recreateOnResume && !value) {
                ShouterActivity.this.recreate();
            }
        }
    };

    private void handleSectionIntent(Intent data) {
        String section = data.getStringExtra("section");
        // A null or empty section extra is ignored, leaving the current fragment in place.
        if (!TextUtils.isEmpty(section)) {
            showSection(section);
        }
    }

    private boolean isSectionOpen() {
        // Example: null, "" and "main" all count as no section open, so back and up then fall
        // through to their default handling.
        return !TextUtils.isEmpty(currentSection) && !"main".equals(currentSection);
    }

    private void showMainSection() {
        FragmentTransaction rt = getSupportFragmentManager().beginTransaction();
        // refreshMainSection later finds this fragment by the "main" tag.
        rt.replace(R.id.frame, new SettingsFragment(), "main");
        rt.commit();
        currentSection = "main";
        setHomeUpEnabled(false);
    }

    public void showSection(String section) {
        BasePreferenceFragment fragment = null;
        // The notification section is offered only when isJellyBeanMr2 is true. Otherwise its key
        // falls through like an unknown one.
        if (NotificationSettingsFragment.isJellyBeanMr2 && getString(R.string.pk_notification).equals(section)) {
            fragment = new NotificationSettingsFragment();
        } else if (getString(R.string.pk_battery).equals(section)) {
            fragment = new BatteryPreferenceFragment();
        } else if (getString(R.string.pk_location).equals(section)) {
            fragment = new LocationSettingsFragment();
        } else if (getString(R.string.pk_reminder).equals(section)) {
            fragment = new ReminderSettingsFragment();
        } else if (getString(R.string.pk_time).equals(section)) {
            fragment = new TimeSettingsFragment();
        } else if (getString(R.string.pk_call).equals(section)) {
            fragment = new CallPreferenceFragment();
        } else if (getString(R.string.pk_message).equals(section)) {
            fragment = new MessageSettingsFragment();
        } else if (getString(R.string.pk_master_mute_options).equals(section)) {
            fragment = new MuteSettingsFragment();
        } else if (getString(R.string.pk_haf).equals(section)) {
            fragment = new HelpSettingsFragment();
        } else if (getString(R.string.pk_voice_settings).equals(section)) {
            fragment = new VoiceSettingsFragment();
        }
        // An unknown key leaves the current fragment and currentSection unchanged, but the up
        // arrow is still enabled below.
        if (fragment != null) {
            FragmentTransaction rt = getSupportFragmentManager().beginTransaction();
            // Tagging with the section key lets packageReceiver find this fragment again through
            // currentSection.
            rt.replace(R.id.frame, fragment, section);
            rt.commit();
            currentSection = section;
        }
        setHomeUpEnabled(true);
    }

    @Override
    public void onUpdateAvailable(String message, String notification, int count) {
        // Shows the three values joined by single spaces.
        Toast.makeText(this, message + " " + notification + " " + count, Toast.LENGTH_SHORT).show();
    }

    public void setHomeUpEnabled(boolean enabled) {
        ActionBar sab = getSupportActionBar();
        if (sab != null) sab.setDisplayHomeAsUpEnabled(enabled);
    }

    public void showSettingsDialog() {
        MigrationDialogFragment ssdf = new MigrationDialogFragment();
        ssdf.setResultCallback(resultCallback);
        ssdf.show(getSupportFragmentManager(), "ssdf");
    }

    public void refreshMainSection() {
        try {
            Fragment gf = getSupportFragmentManager().findFragmentByTag("main");
            // Refreshes only when the fragment tagged "main" really is a SettingsFragment. Any
            // exception from the refresh is ignored.
            if (gf != null && gf instanceof SettingsFragment) {
                ((SettingsFragment) gf).onSettingsReady();
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onBackPressed() {
        // Back from a section returns to main instead of leaving the activity.
        if (isSectionOpen()) {
            showMainSection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // launchCount is reset before super.onCreate, on every creation including recreate().
        SettingsFragment.launchCount = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shouter);
        // Main is committed first, so a section from the intent, handled next, replaces it.
        showMainSection();
        handleSectionIntent(getIntent());
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addDataScheme("package");
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // The filter needs the "package" data scheme because these system broadcasts carry the
        // package name in their data URI.
        registerReceiver(packageReceiver, packageFilter);
        IntentFilter filter = new IntentFilter("android.melranex.shouter.result.sync.done");
        // Sync results arrive as a local broadcast, registered separately from the system receiver
        // above.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, filter);
        presenter = new RuleSync(this, this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that is not registered throws. Both failures are caught, so
        // presenter.stop still runs.
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        presenter.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSectionIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is consumed only while a section is open; on main it falls through to super.
        if (id == android.R.id.home && isSectionOpen()) {
            showMainSection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs on every start, so the uninstall dialog reappears each time the screen
        // becomes visible while isProInstalled returns true.
        if (ShouterUtils.isProInstalled(getApplicationContext())) {
            ShouterUtils.createUninstallDialog(this).show();
        }
    }
}
