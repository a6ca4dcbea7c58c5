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
        assertEquals(ShouterActivity.class.getName(), launch.getComponent().getClassName());
        ShouterActivity activity = Robolectric.buildActivity(ShouterActivity.class, launch).setup().get();
        Host.run(1);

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
        assertTrue(main.findPreference(activity.getString(R.string.pk_reminder)).getSummary().toString()
                .startsWith("1 "));
    }
}
