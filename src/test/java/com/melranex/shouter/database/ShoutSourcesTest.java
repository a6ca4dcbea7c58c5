/*
 * Checks the settings-backed shout sources: silent hours, the master switch and missing
 * notification access block shouting, battery streams follow their messages and stored state,
 * message texts are joined and cut, and repeat counts have defaults.
 */
package com.melranex.shouter.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShoutSourcesTest {
    @Rule
    public final Host.Device device = new Host.Device();

    private AppSettings settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        settings = AppSettings.from(Host.app());
        prefs = settings.getPrefs();
    }

    private String key(int id) {
        return Host.app().getString(id);
    }

    @Test
    public void silentHoursMasterSwitchAndMissingAccessStopEveryShout() {
        // With the rule's grants in place, the call source can shout at the start.
        assertTrue(settings.getCallSource().canShout());
        Calendar now = Calendar.getInstance();
        ContentValues hour = new ContentValues();
        // Adds a silent-hour row for the current hour and weekday, so the check after it must run
        // within the same hour.
        hour.put("hour", now.get(Calendar.HOUR_OF_DAY));
        hour.put("day", now.get(Calendar.DAY_OF_WEEK));
        Host.app().getContentResolver().insert(ShouterContract.SilentHours.SILENT_HOURS_URI, hour);
        assertFalse(settings.getCallSource().canShout());
        // A null selection deletes every silent-hour row, restoring the starting state.
        Host.app().getContentResolver().delete(ShouterContract.SilentHours.SILENT_HOURS_URI, null, null);

        // commit writes synchronously, so the very next read sees the change.
        prefs.edit().putBoolean(key(R.string.pk_master_enable), false).commit();
        assertFalse(settings.getMessageSource().canShout());
        prefs.edit().putBoolean(key(R.string.pk_master_enable), true).commit();

        // Clearing the listener setting turns off only the notification source; the reminder
        // source still shouts.
        android.provider.Settings.Secure.putString(Host.app().getContentResolver(), "enabled_notification_listeners", "");
        assertFalse(settings.getNotificationSource().canShout());
        assertTrue(settings.getReminderSource().canShout());
    }

    @Test
    public void batteryEventRules() {
        BatteryShoutSource battery = settings.getBatterySource();
        // Stream 1 is off by default and BATTERY_STATUS_FULL is on. The key for stream 3 is the
        // prefix string followed by 3, and an empty message turns that stream off.
        assertFalse(battery.isStreamEnabled(1));
        assertTrue(battery.isStreamEnabled(BatteryManager.BATTERY_STATUS_FULL));
        prefs.edit().putString(key(R.string.pk_battery_shout_msg_for_) + 3, "").commit();
        assertFalse(battery.isStreamEnabled(3));

        // The key joins the prefix and the app's version code. The stored time is 8 days earlier:
        // 8L * 24 * 3600 * 1000 = 691,200,000 ms, with long arithmetic from the L. After this and
        // promptTime set to -1, the full stream reads as disabled.
        String versionKey = "kduptsp_" + com.melranex.shouter.ShouterUtils.getVersionCode(Host.app(), Host.app().getPackageName());
        prefs.edit().putLong(versionKey, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        org.robolectric.util.ReflectionHelpers.setField(Host.app(), "promptTime", -1L);
        assertFalse(battery.isStreamEnabled(BatteryManager.BATTERY_STATUS_FULL));
    }

    @Test
    public void messageTextsJoinPrefixNameAndCutLongContent() {
        MessageShoutSource messages = settings.getMessageSource();
        // new char[200] holds 200 '\0' chars, and replacing them gives 200 'x' chars.
        String content = new String(new char[200]).replace('\0', 'x');
        String text = messages.appendTo(true, "From", "Ada", "says", content, new StringBuilder()).toString();
        // Parts are joined with single spaces, and the content is cut to its first 150 characters.
        // With an empty third part and null content, only "Ada " remains, without "From". The call
        // source with empty parts gives no trailing space.
        assertEquals("From Ada says " + content.substring(0, 150), text);
        assertEquals("Ada ", messages.appendTo(true, "From", "Ada", "", null, new StringBuilder()).toString());
        assertEquals("Call from Jack", settings.getCallSource().appendTo(true, "Call from", "Jack", "", "", new StringBuilder()).toString());
    }

    @Test
    public void repeatCountsDefaultAndSurviveBadValues() {
        // Calls default to 7 repeats and messages to 0. A non-numeric value such as "often" reads
        // as 0 rather than failing.
        assertEquals(7, settings.getCallSource().getRepeatCount());
        assertEquals(0, settings.getMessageSource().getRepeatCount());
        prefs.edit().putString(key(R.string.pk_call_repeat_count), "often").commit();
        assertEquals(0, settings.getCallSource().getRepeatCount());
    }
}
