/*
 * Robolectric tests of the spoken time and of reminders. Slots, intervals and the reminder text
 * are set through AppSettings, ShouterApplication or the reminder dialog. Each test then reads
 * back what Host recorded: the alarm that was scheduled, what was spoken when Host.fireAlarm fired
 * it, and the notification that was posted.
 */
package com.melranex.shouter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.ui.ReminderManagerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeAndReminderTest {
    @Rule
    public final Host.Device device = new Host.Device();


    @Before
    public void setUp() {
        Host.run(1);
    }

    @Test
    public void timeIsSpokenOnlyInTheChosenSlots() {
        Calendar now = Calendar.getInstance();
        // With a 180-minute interval the day has 8 slots, numbered from hour / 3; at 14:00 the
        // slot is 4.
        int slot = now.get(Calendar.HOUR_OF_DAY) / 3;
        AppSettings.from(Host.app()).getTimePrefs().setTimeSlots(180, Collections.singleton(slot));
        Host.fireAlarm("time", null);
        List<String> spoken = Host.speakStartedShouts();
        assertEquals(1, spoken.size());
        // The spoken time uses a 12-hour clock with an AM or PM suffix, for example "The time is
        // 2:05 PM".
        assertTrue(spoken.get(0), spoken.get(0).matches("The time is \\d{1,2}:\\d\\d (AM|PM)"));

        // (slot + 1) % 8 wraps slot 7 to 0, so the chosen slot is never the current one and
        // nothing is spoken.
        AppSettings.from(Host.app()).getTimePrefs().setTimeSlots(180, Collections.singleton((slot + 1) % 8));
        Host.fireAlarm("time", null);
        assertTrue(Host.speakStartedShouts().isEmpty());
    }

    @Test
    public void timeAlarmIsSetForTheNextWholeInterval() {
        ShouterApplication.from(Host.app()).scheduleTimeAnnouncement(true, 30, false);
        Calendar next = Calendar.getInstance();
        // At 10:12 the alarm is due at 10:30; at 10:45, setting MINUTE to 60 rolls the lenient
        // Calendar over to 11:00.
        next.set(Calendar.MINUTE, next.get(Calendar.MINUTE) < 30 ? 30 : 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        assertEquals(next.getTimeInMillis(), Host.alarm("time", null).triggerAtTime);

        // A stored interval that is not a number counts as the 3-hour default.
        AppSettings.from(Host.app()).getPrefs().edit().putString(Host.app().getString(R.string.pk_time_interval), "").commit();
        ShouterApplication.from(Host.app()).scheduleAnnouncements();
        next = Calendar.getInstance();
        // Integer division rounds down to the start of the 3-hour block: at 14:20 the hour becomes
        // 14 / 3 * 3 + 3 = 15, and at 23:xx the hour 24 rolls over to the next day's 00:00.
        next.set(Calendar.HOUR_OF_DAY, next.get(Calendar.HOUR_OF_DAY) / 3 * 3 + 3);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        assertEquals(next.getTimeInMillis(), Host.alarm("time", null).triggerAtTime);
    }

    @Test
    public void reminderSavedFromTheDialogIsSpokenWithItsNotification() {
        ReminderManagerActivity activity = Robolectric.buildActivity(ReminderManagerActivity.class).setup().get();
        Host.run(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The list is measured and laid out by hand so that it has child views; clicking the first
        // child opens the reminder dialog.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Host.run(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reminder)).setText("Water the plants");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1);

        // Firing the reminder alarm with its text both speaks it and posts a notification.
        Host.fireAlarm("vrem", "Water the plants");
        assertEquals(Collections.singletonList("Water the plants"), Host.speakStartedShouts());
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water the plants", posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent carries a section extra equal to the pk_reminder key.
        assertEquals(Host.app().getString(R.string.pk_reminder),
                shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("section"));
    }
}
