/*
 * Static helpers shared across the app. They build intents for settings, uninstall and store
 * pages, read package versions, and schedule alarms according to API level. They also query audio,
 * screen, battery and call state, check for the pro package, and format changelog text from
 * resources. Only showUpdateNotification keeps state: it stores flags in default SharedPreferences
 * keyed by version code and takes its start time from ShouterApplication.getPromptTime.
 */
package com.melranex.shouter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.melranex.shouter.util.WorkerThread;

import java.util.Random;

/** Shared helpers for Shouter package, notification, and dialog actions. */
public class ShouterUtils {

    public static Intent notificationListenerSettingsIntent() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    public static Intent uninstallIntent(String packageName) {
        String action;
        // ACTION_UNINSTALL_PACKAGE exists from Ice Cream Sandwich on; older releases use
        // ACTION_DELETE, with the same package: data URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            action = Intent.ACTION_UNINSTALL_PACKAGE;
        else
            action = Intent.ACTION_DELETE;
        Uri uri = Uri.parse("package:" + packageName);
        return new Intent(action, uri);
    }

    public static String getVersionName(Context context, String packageName) {
        try {
            // Returns null when the package is not installed, after printing the stack trace.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Schedule exact or approximate alarms with an optional repeat interval.
     *
     * @param exact      {@code true} for exact alarm timing
     * @param intervalMs repeat interval in milliseconds
     */
    public static void scheduleAlarm(AlarmManager am, boolean exact,
                                     PendingIntent pi, long time, long intervalMs) {
        // intervalMs matters only below KitKat, where setRepeating is used; on KitKat and later
        // every branch sets a one-shot alarm and ignores it.
        if (exact) { //exact times
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, setExactAndAllowWhileIdle fires even while the device is in
                // Doze idle mode.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Between KitKat and M, exact timing is approximated by a 15-second window
                // starting at time.
                am.setWindow(AlarmManager.RTC_WAKEUP, time, 15 * 1000, pi);
            } else if (intervalMs > 0) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, time, intervalMs, pi);
            } else am.set(AlarmManager.RTC_WAKEUP, time, pi);
        } else { //approximate times
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Approximate mode allows a 30-second window, which lets the system batch the
                // alarm with others.
                am.setWindow(AlarmManager.RTC_WAKEUP, time, 30 * 1000, pi);
            } else if (intervalMs > 0) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, time, intervalMs, pi);
            } else am.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    private static void onUninstallConfirmed(Context context, DialogInterface dialog, int which) {
        // Uninstalls this app's own package, then dismisses the dialog.
        context.startActivity(ShouterUtils.uninstallIntent(context.getPackageName()));
        dialog.dismiss();
    }

    /** Run a small background task through the shared worker helper. */
    public static void runInBackground(Runnable task) {
        // Each task is posted to the single shared WorkerThread instance; ShouterApplication uses
        // this for its startup work.
        WorkerThread.getInstance().post(task);
    }

    /** Detect whether the notification-listener service is enabled for this app. */
    public static boolean isNotificationListenerEnabled(Context context) {
        // The setting holds enabled listener component names as one string. A substring match on
        // the package name decides the result, and a null setting gives false.
        String flatten = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String pkgName = context.getPackageName();
        return flatten != null && flatten.contains(pkgName);
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            // Any failure yields 0, which callers fold into preference keys such as the
            // per-version prompt and update keys.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Read battery percentage from the battery manager when available.
     *
     * @return battery percent from 0 to 100, or {@code -1} if unavailable
     */
    public static int getBatteryPercent(BatteryManager batteryManager, Intent batteryIntent) {
        int level = -1;
        // BATTERY_PROPERTY_CAPACITY needs Lollipop; if the call throws, level stays -1 and the
        // intent fallback runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && batteryManager != null) {
            try {
                level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            } catch (Exception ignore) {
            }
        }
        if (level == -1 && batteryIntent != null) {
            int intLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int intScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (intLevel >= 0 && intScale > 0) {
                // Multiplying before dividing keeps integer precision: level 150 on scale 200
                // gives 15000 / 200 = 75. A missing extra or a zero scale keeps -1.
                level = (100 * intLevel / intScale);
            }
        }
        return level;
    }

    public static Intent playStoreIntent(String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // NEW_TASK lets contexts that are not activities start it, such as a notification
        // PendingIntent or the application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return false;
        // Either a wired headset or Bluetooth A2DP audio counts as connected.
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null)
            return false;
        // From KitKat Watch on, isInteractive replaces isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            return manager.isInteractive();
        else
            return manager.isScreenOn();
    }

    public static boolean isSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return false;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            // Vibrate mode counts as silent too, so only normal ringer mode returns false.
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when Shouter Pro is installed.
     *
     * @param context Android context used to query installed packages
     */
    public static boolean isProInstalled(Context context) {
        try {
            // The lookup throws NameNotFoundException when the pro package is absent, and that
            // maps to false.
            context.getPackageManager().getApplicationInfo("com.melranex.proshouter",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Creates a dialog asking the user to uninstall this application.
     *
     * @return dialog
     */
    public static Dialog createUninstallDialog(Context context) {
        // The lambda captures context so the OK handler can start the uninstall intent for this
        // package.
        DialogInterface.OnClickListener listener = (dialog, which) -> onUninstallConfirmed(context, dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.SimpleDialogTheme);
        builder
                .setTitle("Please Uninstall this application")
                .setMessage("Pro version is Detected in this phone, Please uninstall this version");
        builder.setPositiveButton("OK", listener);
        return builder.create();
    }

    /**
     * Builds a formatted changelog from {@code R.array.changelog}, preceded by
     * the notes of the current version.
     *
     * @param context context used to read the resources
     * @return changelog with bullet points and headers
     */
    public static CharSequence buildChangelog(Context context) {
        SpannableStringBuilder changelog = new SpannableStringBuilder();
        changelog.append(buildWhatsNew(context));
        changelog.append("\n");

        Resources r = context.getResources();
        final String[] array = r.getStringArray(R.array.changelog);
        for (String item : array) {
            // Each array item has the form "header|line|line"; the pipe is escaped because split
            // takes a regex. For "2.0|Fixed X||Added Y" the header is "2.0", followed by " - Fixed
            // X" and " - Added Y", with the empty segment skipped.
            final String[] split = item.split("\\|");
            final int start_version = changelog.length();
            changelog.append(split[0]);
            // The spans run from start_version to the current end, so only the header just
            // appended is enlarged 1.25 times and bolded.
            changelog.setSpan(new RelativeSizeSpan(1.25f), start_version,
                    changelog.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            changelog.setSpan(new StyleSpan(Typeface.BOLD), start_version,
                    changelog.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            changelog.append("\n");
            for (int i = 1; i < split.length; i++) {
                final String line = split[i];
                if (line == null || line.trim().isEmpty())
                    continue;
                changelog.append(" - ");
                changelog.append(line);
                changelog.append("\n");
            }
            // A blank line separates one version block from the next.
            changelog.append("\n");
        }
        return changelog;
    }

    /** Generate "What's New" details for the current application version. */
    public static CharSequence buildWhatsNew(Context context) {
        SpannableStringBuilder changelog = new SpannableStringBuilder();

        final int start_version = changelog.length();
        // The current version name serves as the header and gets the same styling as the changelog
        // headers.
        changelog.append(getVersionName(context, context.getPackageName()));
        changelog.setSpan(new RelativeSizeSpan(1.25f), start_version,
                changelog.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changelog.setSpan(new StyleSpan(Typeface.BOLD), start_version,
                changelog.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changelog.append("\n");

        final String[] split = context.getString(R.string.whats_new).split("\\|");
        // Unlike buildChangelog, every segment from index 0 becomes a bullet, because the header
        // comes from the package version instead.
        for (int i = 0, length = split.length; i < length; i++) {
            final String line = split[i];
            if (line == null || line.trim().isEmpty())
                continue;
            changelog.append(" - ");
            changelog.append(split[i]);
            changelog.append("\n");
        }
        return changelog;
    }

    /** @return the latest battery broadcast intent for current charge state */
    public static Intent getBatteryIntent(Context context) {
        // A null receiver returns the latest sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything, and the result can be null.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Checks for power plugged state. */
    public static boolean isPlugged(BatteryManager batteryManager, Intent batteryIntent) {
        int plugState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only AC and USB count as plugged; a missing extra reads as -1 and gives false.
        return (plugState == BatteryManager.BATTERY_PLUGGED_AC
                || plugState == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /** True when a battery broadcast reports the charger is connected. */
    public static boolean isCharging(Context context) {
        return isPlugged((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)
                , getBatteryIntent(context));
    }

    /** Show the update notification once this version has been installed for 100 days. */
    public static void showUpdateNotification(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        long promptTime = ShouterApplication.from(context).getPromptTime();
        // 100 days is 8,640,000,000 ms, beyond int range, hence the long literal. promptTime is
        // when this version was first seen.
        if (System.currentTimeMillis() - promptTime > 100L * 24 * 3600 * 1000) {
            String key = "keyupnotif_" + getVersionCode(context, context.getPackageName());
            if (!p.getBoolean(key, false)) {
                // The flag is set before posting, so a notify that fails still counts as shown.
                p.edit().putBoolean(key, true).apply();

                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, 0,
                        playStoreIntent(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
                notification.setContentTitle("Update available!")
                        .setContentText("A newer version of Shouter is available")
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(contentIntent)
                        .build();

                try {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 5536 differs from the pro notification's 5535, so neither replaces the
                    // other; any failure here, including a null manager, is ignored.
                    nm.notify(5536, notification.build());
                } catch (Exception ignore) {
                }
            } else {
                // nextInt(1000) gives 0 to 999, of which 334 values are multiples of 3. So about
                // one call in three clears the flag, and the next call past the 100-day mark shows
                // the notice again.
                boolean turnOff = (new Random().nextInt(1000) % 3 == 0);
                if (turnOff)
                    p.edit().putBoolean(key, false).apply();
            }
        }
    }

    /** @return true if the phone call state is currently RINGING */
    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only while an incoming call is ringing; a call already in progress returns false.
        return tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

}
