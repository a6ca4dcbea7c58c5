/*
 * Application class that applies the saved language on startup, then posts the rest of startup to
 * the shared worker. That work reschedules silent hours, records first-seen timestamps,
 * reschedules time announcements and reminder alarms, and adds a default reminder once. It also
 * owns the lazily created AppSettings and a Handler, and its scheduling methods read their
 * settings from AppSettings. Other code reaches it through from(context), which casts the
 * application context.
 */
package com.melranex.shouter;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.database.TimePrefs;
import com.melranex.shouter.rules.RuleSync;
import com.melranex.shouter.service.ShoutSpeaker;
import com.melranex.shouter.service.TtsService;
import com.melranex.shouter.ui.Reminder;

import java.util.Calendar;
import java.util.Locale;

/**
 * Application entry point for Shouter.
 */
public class ShouterApplication extends Application {

    private AppSettings database;
    private Handler handler;

    /**
     * A value of -1 marks a timestamp not yet read from preferences; each getter replaces it on
     * its first call.
     */
    private long installTime = -1;
    private long promptTime = -1;

    public ShouterApplication() {
        // Created in the constructor, so the Handler is bound to the looper of the thread that
        // builds the application object.
        handler = new Handler();
    }

    public static ShouterApplication from(Context context) {
        return (ShouterApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Runs before the background work and before super.onCreate, so resources already use the
        // saved language when the rest of startup reads them.
        applyLocale();
        ShouterUtils.runInBackground(this::runStartupTasks);
        super.onCreate();
    }

    private void runStartupTasks() {
        ShouterContract.SilentHours.rescheduleSilentHours(this);
        getInstallTime();
        getPromptTime();
        // Passing false runs the checks inline, and this method already runs on the worker.
        runDailyChecksAsync(false);
        addDefaultReminder();
        logLegacyStatus();
    }

    public AppSettings getDatabase() {
        // Created on the first call and reused afterwards.
        if (database == null) {
            database = AppSettings.create(this);
        }
        return database;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Installation time — first time the app was opened. */
    public long getInstallTime() {
        if (installTime == -1) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // The current time doubles as the default value. If the read returns exactly that
            // value, nothing was stored yet, so it is saved and later launches read the same
            // first-open time.
            long def = System.currentTimeMillis();
            installTime = p.getLong("kdoiy", def);
            if (installTime == def)
                p.edit().putLong("kdoiy", def).apply();
        }
        return installTime;
    }

    /** Time this app version was first seen, stored per version code. */
    public long getPromptTime() {
        if (promptTime == -1) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            long def = System.currentTimeMillis();
            // The key includes the version code, so each new version starts its own timestamp; a
            // failed version lookup gives code 0.
            String key = "kduptsp_" + ShouterUtils.getVersionCode(this, getPackageName());
            promptTime = p.getLong(key, def);
            if (promptTime == def)
                p.edit().putLong(key, def).apply();
        }
        return promptTime;
    }

    /**
     * Load all reminders from the DB and reschedule their alarms.
     */
    public void rescheduleAllReminders(boolean enabled) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ShouterContract.Reminders.REMINDERS_URI,
                null, null, null, null);
        // A null cursor or one with no rows leaves all alarms untouched; a cursor that exists is
        // closed either way.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Reminder reminder = new Reminder(cursor);
                    reminder.scheduleAlarm(this, enabled);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void logLegacyStatus() {
        if (ApiLevelFlags.isLegacyDevice) {
        }
    }

    /** Apply the saved app language and return whether it changed. */
    public boolean applyLocale() {
        try {
            String locale = getDatabase().getLanguageCode();
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();

            Locale updatedLocale;
            if (TextUtils.isEmpty(locale)) {
                updatedLocale = Locale.getDefault();
            } else {
                updatedLocale = new Locale(locale);
            }

            // Only the language part is compared, so a change of country alone returns false
            // without updating the configuration.
            if (configuration.locale != null && configuration.locale.getLanguage().equals(updatedLocale.getLanguage()))
                return false;

            configuration.locale = updatedLocale;
            resources.updateConfiguration(configuration, metrics);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Schedule or cancel the time-announcement alarm. */
    public void scheduleTimeAnnouncement(boolean enabled, int interval, boolean useExact) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null)
            return;

        Bundle extras = ShoutSpeaker.createBundle("announcement", null);
        extras.putString("address", "time");
        // The same request code and intent are used for scheduling and cancelling, so cancel
        // matches the PendingIntent that was set.
        PendingIntent pendingIntent = PendingIntent.getService(this, 98325,
                TtsService.createIntent(this, extras), PendingIntent.FLAG_UPDATE_CURRENT);

        if (!enabled) {
            am.cancel(pendingIntent);
            return;
        }

        // interval is in minutes, so 15 gives 900,000 ms.
        long stepMs = interval * 60 * 1000L;

        // next multiple of the interval, counted from midnight
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        now -= calendar.getTimeInMillis();
        // Rounds down to the last step boundary since midnight, then adds one step. At 10:07 with
        // a 15-minute step, 36,420,000 ms becomes 36,000,000 + 900,000, which is 10:15. A time of
        // exactly 10:15:00.000 gives 10:30.
        now = now / stepMs * stepMs + stepMs;

        // Adds midnight back to turn the offset into an absolute wall-clock time.
        now += calendar.getTimeInMillis();

        ShouterUtils.scheduleAlarm(am, useExact, pendingIntent, now, stepMs);
    }

    /** Refresh the time-announcement alarm. */
    public void scheduleAnnouncements() {
        TimePrefs prefs = getDatabase().getTimePrefs();
        scheduleTimeAnnouncement(prefs.isEnabled(),
                prefs.getInterval(), prefs.isExactEnabled());
    }

    public void scheduleReminderAlarms() {
        rescheduleAllReminders(
                getDatabase().getReminderSource().isEnabled());
    }

    /** Create the default morning reminder the first time the app starts. */
    private void addDefaultReminder() {
        AppSettings database = getDatabase();
        if (database.getPrefs().getBoolean("isDefRemAdded", false))
            return;

        // The flag is written before counting reminders, so this runs once; if reminders already
        // exist, no default is added.
        database.getPrefs().edit().putBoolean("isDefRemAdded", true).commit();

        if (database.getReminderSource().countReminders() > 0)
            return;

        Reminder reminder = new Reminder(null);
        reminder.enabled = true;
        reminder.text = getString(R.string.greet_morning);

        Calendar calendar = Calendar.getInstance();
        // Sets 09:05 today; the milliseconds field keeps its current value.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 0);
        reminder.startTime = calendar.getTimeInMillis();
        reminder.type = 1;
        reminder.save(this);

        // After the default reminder is saved, the time-enable and time-interval preference keys
        // are removed.
        database.getPrefs().edit()
                .remove(getString(R.string.pk_enable_time))
                .remove(getString(R.string.pk_time_interval))
                .commit();
    }

    private void runDailyChecks() {
        // Any exception from scheduling is swallowed, so the rule check below still runs.
        try {
            scheduleAnnouncements();
            scheduleReminderAlarms();
        } catch (Exception ignore) {
        }
        if (ApiLevelFlags.isLegacyDevice) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Rules are fetched at most once per 86,400,000 ms (24 hours), and only on legacy
            // devices. A missing timestamp reads as 0, so the first check always fetches.
            if (System.currentTimeMillis() - p.getLong("pk_filter_timer", 0) > 24 * 3600 * 1000) {
                RuleSync.fetchRules(this, null);
                p.edit().putLong("pk_filter_timer", System.currentTimeMillis()).apply();
            }
        }
    }

    /** Run daily refresh checks inline or on the background worker. */
    public void runDailyChecksAsync(boolean isDelayed) {
        Runnable checksRunnable = this::runDailyChecks;

        // true hands the checks to the worker; false runs them on the calling thread.
        if (isDelayed) {
            ShouterUtils.runInBackground(checksRunnable);
        } else {
            checksRunnable.run();
        }
    }
}
