/*
 * Simulates the device around the app for Robolectric tests. The Device rule routes paused
 * AsyncTasks through a counting executor and grants access before each test, then closes the app's
 * database after it. run, await and settle drive the main looper, the app's WorkerThread and the
 * counted AsyncTasks until they go quiet. speakStartedShouts and runIntentService replay the
 * service starts the shadow application recorded, and alarm and fireAlarm find scheduled alarms by
 * the bundle they carry. Shared static state is the pending counter, guarded by the tasks lock,
 * and one Contacts provider per Application, so the other helpers assume Device.before has already
 * run.
 */
package com.melranex.shouter;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.NLService;
import com.melranex.shouter.service.ShouterIntentService;
import com.melranex.shouter.service.TtsService;
import com.melranex.shouter.util.WorkerThread;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the app in tests: permissions, notification access, telephony, a
 * contacts provider, and running the services the app starts.
 */
public final class Host {

    /** Background tasks the app has started and that have not finished yet, guarded by the lock. */
    private static final Object tasks = new Object();
    /**
     * Counts AsyncTask runnables handed to the executor but not yet finished. It is raised before
     * the runnable is queued, so awaitTasks never sees zero while a task is still waiting to
     * start.
     */
    private static int pending;
    /**
     * A cached pool runs any number of tasks at once, so one task can wait on another. The threads
     * are daemons so a leftover task cannot keep the JVM alive, and the pool is static and shared
     * by every test in the JVM.
     */
    private static final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "app-background");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A test's device: each test starts with grants and ends once the app's work is done, with
     * its database closed. Every Robolectric test uses it, as the app starts work on creation. The
     * app's AsyncTasks run on threads whose work the device can count, so that it can wait for it.
     */
    public static class Device extends ExternalResource {
        @Override
        protected void before() {
            // Counting happens on the caller's thread before execute returns, so a test that
            // settles right after starting a task always waits for it.
            ShadowPausedAsyncTask.overrideExecutor(task -> {
                synchronized (tasks) {
                    pending++;
                }
                threads.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        synchronized (tasks) {
                            pending--;
                            tasks.notifyAll();
                        }
                    }
                });
            });
            grantAll();
        }

        @Override
        protected void after() {
            // closeDatabase settles first, so background work finishes before the helper is
            // closed.
            closeDatabase();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants what the sources need: contacts, phone state, notification access, telephony; and
     * gives the device its contacts provider.
     */
    public static void grantAll() {
        // The provider must be registered before the app first queries contacts.
        Contacts.install();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The value names this app's listener as a "package/class" component. ShoutSourcesTest
        // sets it to an empty string to take notification access away.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + NLService.class.getName());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    public static void setCallState(int state) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }

    /** The device's battery: its level and how it is plugged (0 for not plugged). */
    public static void setBattery(int percent, int plugged) {
        // The broadcast is sticky so later reads of ACTION_BATTERY_CHANGED still find it. A scale
        // of 100 makes level equal percent: setBattery(57, 0) gives level 57 of 100, unplugged.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        BatteryManager manager = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        // The same percent is also set as the capacity property, so reads through BatteryManager
        // agree with the broadcast.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /** Lets the main looper and the app's background threads run for the given seconds. */
    public static void run(int seconds) {
        // Each second is four 250 ms steps of main looper time, so run(1) makes four steps plus a
        // final settle. Settling before each step lets background results reach the looper before
        // its clock moves on.
        for (int i = 0; i < seconds * 4; i++) {
            settle();
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        settle();
    }

    /**
     * Runs the device until the condition holds, also for work on the app's own threads that the
     * device cannot count; fails if it does not hold within a minute.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each pass moves the looper clock forward one
        // second.
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the app did not get there");
            }
            run(1);
            // Yielding gives the app's uncounted threads a chance to progress between checks.
            Thread.yield();
        }
    }

    /**
     * Waits until the app's worker thread, its AsyncTasks and the main looper have nothing left to
     * do now, however long that takes; fails if the app's work does not finish within a minute.
     */
    private static void settle() {
        // The loop repeats because worker or AsyncTask work may post new messages to the main
        // looper. It ends only when the looper is idle after both waits.
        do {
            ShadowLooper.idleMainLooper();
            CountDownLatch worker = new CountDownLatch(1);
            // A runnable posted to the worker thread opens the latch when it runs, and waiting on
            // the latch is how settle waits for that thread.
            WorkerThread.getInstance().post(worker::countDown);
            try {
                if (!worker.await(1, TimeUnit.MINUTES)) {
                    throw new AssertionError("the app's worker thread did not finish its work");
                }
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so that callers need not declare it.
                throw new IllegalStateException(e);
            }
            awaitTasks();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Waits, without running the main looper, until the app's AsyncTasks have finished. */
    private static void awaitTasks() {
        // The deadline is fixed once, so repeated wake-ups cannot stretch the total wait past a
        // minute. Remaining time is checked for left <= 0 before waiting because a remainder under
        // 1 ms truncates to 0, and wait(0) would block with no timeout.
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        synchronized (tasks) {
            while (pending > 0) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    throw new AssertionError("the app's background tasks did not finish");
                }
                try {
                    // wait releases the lock, so finishing tasks can lower pending and notify.
                    tasks.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Runs the speaking service for each start the app asked for, as the device would, and
     * returns what TextToSpeech was given to speak.
     */
    public static List<String> speakStartedShouts() {
        List<String> spoken = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each start as it returns it, so every start is handled
        // once. Starts of other services are consumed here and dropped.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!TtsService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // Each start gets a fresh service instance, so one start's state never carries into
            // the next.
            ServiceController<TtsService> service = Robolectric.buildService(TtsService.class, intent).create();
            // onStartCommand is called with flags 0 and startId 1.
            service.get().onStartCommand(intent, 0, 1);
            // The engine answers once it is bound, after the message is built and before anything
            // is spoken.
            awaitTasks();
            // Takes the most recently created TextToSpeech instance and reports a successful
            // engine start to the init listener registered on it.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Twelve seconds of looper time let the queued speech run before the spoken list is
            // read.
            run(12);
            spoken.addAll(shadowOf(tts).getSpokenTextList());
            // Ending the service sets the next alarms on the app's worker thread.
            service.destroy();
            // Settling here puts the alarms in place before the next start is handled or the
            // caller looks for alarms.
            settle();
        }
        return spoken;
    }

    /**
     * Closes the app's database. Robolectric keeps an open in-memory database for the next test
     * under the same name, so each test class closes it after each test.
     */
    public static void closeDatabase() {
        settle();
        // A client is acquired through the contacts URI to reach the provider instance itself.
        // try-with-resources releases it, and the provider's dbHelper field is read by reflection.
        try (ContentProviderClient client = app().getContentResolver()
                .acquireContentProviderClient(ShouterContract.Contacts.CONTACTS_URI)) {
            ContentProvider provider = client.getLocalContentProvider();
            ((SQLiteOpenHelper) ReflectionHelpers.getField(provider, "dbHelper")).close();
        }
    }

    /** Installs an app with the given label and version code. */
    public static void installApp(String packageName, CharSequence label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package manager uses a non-localized label directly, so the label needs no
        // resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs each start of the app's intent service that the app asked for, as the device would. */
    public static void runIntentService() {
        // The started services are copied before the loop because the list is cleared afterwards.
        // onHandleIntent is protected, so it is called by reflection, synchronously on the test
        // thread.
        for (Intent intent : new ArrayList<>(shadowOf(app()).getAllStartedServices())) {
            if (ShouterIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                ShouterIntentService service = Robolectric.buildService(ShouterIntentService.class, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
        // This clears every recorded start, including TtsService starts, so call
        // speakStartedShouts first if those are still needed.
        shadowOf(app()).clearStartedServices();
        // One second of looper time lets the handled intents' posted work run.
        run(1);
    }

    /** The scheduled alarm whose speaking request has the given address and, if not null, content. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String address, String content) {
        // Returns the first scheduled alarm whose "jobExtra" bundle matches, in the order the
        // shadow lists them; a null content matches any content. Every scheduled alarm is read as
        // carrying that bundle.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Bundle shout = shadowOf(alarm.operation).getSavedIntent().getBundleExtra("jobExtra");
            if (address.equals(shout.getString("address"))
                    && (content == null || content.equals(shout.getString("content")))) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + address + " " + content);
    }

    /** Fires that alarm, as the device would. */
    public static void fireAlarm(String address, String content) {
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(address, content));
    }

    public static int countRows(Uri uri, String selection) {
        // The selection is passed as it is, with no arguments, and the cursor is closed by
        // try-with-resources.
        try (Cursor c = app().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    public static int shoutLogs() {
        // Counts only shout log rows whose status column equals 2.
        return countRows(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, "status = 2");
    }

    /** Adds a contact to the device's contacts provider; returns its id. */
    public static long addContact(String name, String number) {
        // Ids follow list size after the add, so contacts get ids 1, 2, 3 in order added. Rows are
        // never removed, so ids stay unique within a test.
        Contacts provider = Contacts.install();
        provider.rows.add(new Object[]{(long) provider.rows.size() + 1, name, number});
        return provider.rows.size();
    }

    /** The device's contacts provider: phone lookups and the phone list. */
    public static class Contacts extends ContentProvider {
        /**
         * Robolectric gives each test a new Application, so comparing against app() installs one
         * provider per test, and each test starts with an empty rows list.
         */
        private static Contacts installed;
        private static Application installedFor;
        final List<Object[]> rows = new ArrayList<>();

        static Contacts install() {
            if (installedFor != app()) {
                installed = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
                installedFor = app();
            }
            return installed;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For a phone lookup the last path segment is the number. It matches a row by digits
            // only, so "15550102000" matches "+1 555 010 2000".
            boolean lookup = uri.getPath().startsWith("/phone_lookup/");
            String wanted = lookup ? digits(uri.getLastPathSegment()) : null;
            // Only the first selection argument is used: "%" signs are stripped and it is
            // lowercased, so "%Ada%" keeps rows whose name contains "ada". The selection string
            // itself is ignored.
            String filter = args == null ? null : args[0].replace("%", "").toLowerCase();
            // A non-null projection is required, since the cursor's columns and each row's size
            // come from it.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                if ((lookup && !digits((String) row[2]).equals(wanted))
                        || (filter != null && !((String) row[1]).toLowerCase().contains(filter))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Columns ending in "_id" get the id, display_name gets the name, lookup gets
                    // "lk" plus the id, and any other column gets the number. With row {1, "Ada
                    // Lovelace", "+1 555 010 2000"} and projection [_id, display_name, number],
                    // that gives [1, "Ada Lovelace", "+1 555 010 2000"].
                    values[i] = column.endsWith("_id") ? row[0] : column.equals("display_name") ? row[1]
                            : column.equals("lookup") ? "lk" + row[0] : row[2];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static String digits(String number) {
            // Strips every non-digit character.
            return number.replaceAll("\\D", "");
        }

        @Override
        public String getType(Uri uri) {
            // Writes and types are not served: insert returns null and delete and update change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Only static helpers and nested classes are used, so no instances are made.
     */
    private Host() {
    }
}
