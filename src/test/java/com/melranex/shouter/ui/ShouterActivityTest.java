/*
 * Robolectric tests of the launcher activity: the first opens it through the package's launch
 * intent and reads the preference fragment tagged "main", which must show a summary on each source
 * preference and a click listener on three action preferences. The second destroys the activity
 * while its AsyncTask work is held back, then runs that work, which must not throw.
 */
package com.melranex.shouter.ui;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShouterActivityTest {
    @Rule
    public final Host.Device device = new Host.Device();


    @Test
    public void launcherListsEverySectionEntry() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // A null launch intent, meaning no launcher activity is declared, fails here as a
        // NullPointerException rather than as an assertion.
        assertEquals(ShouterActivity.class.getName(), launch.getComponent().getClassName());
        ShouterActivity activity = Robolectric.buildActivity(ShouterActivity.class, launch).setup().get();
        Host.run(1);

        // A missing fragment or preference key also fails the test, as a NullPointerException at
        // the lookups below.
        PreferenceFragmentCompat main = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag("main");
        int[] sources = {R.string.pk_call, R.string.pk_message, R.string.pk_notification, R.string.pk_battery,
                R.string.pk_time, R.string.pk_reminder, R.string.pk_location};
        for (int key : sources) {
            assertNotNull(main.findPreference(activity.getString(key)).getSummary());
        }
        for (int key : new int[]{R.string.pk_voice_settings, R.string.pk_master_mute_options, R.string.pk_haf}) {
            assertNotNull(main.findPreference(activity.getString(key)).getOnPreferenceClickListener());
        }
        // The summary must begin with "1" and a space, so "10 reminders" would fail.
        assertTrue(main.findPreference(activity.getString(R.string.pk_reminder)).getSummary().toString()
                .startsWith("1 "));
    }

    @Test
    public void leavingBeforeTheSummariesLoadEndsQuietly() {
        List<Runnable> later = new ArrayList<>();
        // From here on, every AsyncTask's runnable is appended to later instead of running.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<ShouterActivity> screen = Robolectric.buildActivity(ShouterActivity.class).setup();
        screen.pause().stop().destroy();
        // An index loop also runs any task that a queued runnable adds while it runs, without a
        // ConcurrentModificationException.
        for (int i = 0; i < later.size(); i++) {
            later.get(i).run();
        }
        // This runs the results those tasks posted to the main looper after destroy; the test
        // passes if none of them throws.
        ShadowLooper.idleMainLooper();
    }
}
