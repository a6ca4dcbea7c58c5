/*
 * Robolectric tests of Reminder: the repeat arithmetic in its private nextOccurrenceAfter, the
 * alarm that save and delete add and remove, and whether a weekly repeat survives being reopened
 * and saved from ReminderDialogFragment. Times are built with local-time Calendar values, and
 * alarms are counted through the shadow AlarmManager.
 */
package com.melranex.shouter.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melranex.shouter.Host;
import com.melranex.shouter.database.ShouterContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Rule
    public final Host.Device device = new Host.Device();

    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds too, so the results can be compared exactly;
        // months are zero-based Calendar constants.
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private static long next(int type, long start, long after) {
        Reminder reminder = new Reminder(null);
        reminder.type = type;
        reminder.startTime = start;
        // nextOccurrenceAfter is private, so it is called by reflection with only type and
        // startTime set.
        return ReflectionHelpers.callInstanceMethod(reminder, "nextOccurrenceAfter", ClassParameter.from(long.class, after));
    }

    @Test
    public void nextOccurrenceStepsEachRepeatToTheFirstTimeAtOrAfterTarget() {
        long monday8 = at(2026, Calendar.JANUARY, 5, 8);
        long wednesday9 = at(2026, Calendar.JANUARY, 7, 9);
        // A one-off reminder returns its start time even when that lies before the target.
        assertEquals(monday8, next(Reminder.TYPE_ONEOFF, monday8, wednesday9));
        // Starting Monday 5 January at 8:00 with a target of Wednesday 7 January at 9:00: 7
        // January at 8:00 is earlier than 9:00, so the daily answer is 8 January; the weekly
        // answer is 12 January, and the yearly answer is 5 January 2027.
        assertEquals(at(2026, Calendar.JANUARY, 8, 8), next(Reminder.TYPE_DAILY, monday8, wednesday9));
        assertEquals(at(2026, Calendar.JANUARY, 12, 8), next(Reminder.TYPE_WEEKLY, monday8, wednesday9));
        assertEquals(at(2027, Calendar.JANUARY, 5, 8), next(Reminder.TYPE_YEARLY, monday8, wednesday9));
        // Starting on 31 January, February clamps to the 28th; the expected 28 March shows that
        // later steps keep the clamped day and do not go back to 31.
        assertEquals(at(2026, Calendar.MARCH, 28, 8),
                next(Reminder.TYPE_MONTHLY, at(2026, Calendar.JANUARY, 31, 8), at(2026, Calendar.MARCH, 1, 0)));
        // When the start already lies after the target, the start itself is returned.
        assertEquals(wednesday9, next(Reminder.TYPE_DAILY, wednesday9, monday8));
    }

    @Test
    public void deletingANewReminderCancelsItsAlarm() {
        Host.run(1);
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Setup may already have scheduled alarms, so the count is checked against this baseline,
        // not against zero.
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        Reminder reminder = new Reminder(null);
        reminder.text = "Call mum";
        reminder.enabled = true;
        reminder.startTime = System.currentTimeMillis() + 3600 * 1000;
        // Saving an enabled reminder one hour ahead adds exactly one alarm, and deleting it takes
        // that same alarm away.
        reminder.save(Host.app());
        assertEquals(scheduled + 1, shadowOf(alarms).getScheduledAlarms().size());

        reminder.delete(Host.app());
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void savingAnOpenedWeeklyReminderKeepsItsRepeat() {
        Reminder reminder = new Reminder(null);
        reminder.text = "Bins out";
        reminder.type = Reminder.TYPE_WEEKLY;
        reminder.startTime = System.currentTimeMillis() + 3600 * 1000;
        reminder.save(Host.app());
        ReminderManagerActivity activity = Robolectric.buildActivity(ReminderManagerActivity.class).setup().get();
        // Opening the saved reminder and pressing OK without edits must keep type = TYPE_WEEKLY in
        // its row.
        ReminderDialogFragment.newInstance(activity.getSupportFragmentManager(), reminder);
        Host.run(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1);
        assertEquals(1, Host.countRows(ShouterContract.Reminders.REMINDERS_URI,
                "_id = " + reminder.id + " AND type = " + Reminder.TYPE_WEEKLY));
    }
}
