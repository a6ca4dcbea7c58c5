/*
 * Models one reminder row (id, enabled flag, spoken text, repeat type, start time), works out when
 * it next fires, and keeps both the database and AlarmManager in step with it. A reminder built
 * from a null cursor has id -1; save inserts it and then adopts the new row id, and otherwise
 * updates the row by id. After each save, and before each delete, scheduleAlarm sets or cancels a
 * pending service intent that speaks the text. That intent is keyed on id + 10000, so alarm
 * handling must follow the point where id becomes final.
 */
package com.melranex.shouter.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.ShoutSpeaker;
import com.melranex.shouter.service.TtsService;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Keeps data related to a reminder
 */
public class Reminder implements Serializable {
    public int id;
    public boolean enabled;
    public String text;
    /**
     * Repeat kinds stored in the "type" column; any value other than ONEOFF is treated as
     * recurring.
     */
    final static int TYPE_ONEOFF = 0;
    final static int TYPE_DAILY = 1;
    final static int TYPE_WEEKLY = 2;
    final static int TYPE_MONTHLY = 3;
    final static int TYPE_YEARLY = 4;
    public int type = TYPE_ONEOFF;
    public long startTime;

    /**
     * Reads columns by name from the cursor's current row, so the caller must position the cursor
     * first. A null cursor yields an unsaved reminder: id -1, disabled, null text, one-off, start
     * time 0.
     */
    public Reminder(Cursor c) {
        if (c != null) {
            id = c.getInt(c.getColumnIndex("_id"));
            enabled = c.getInt(c.getColumnIndex("en")) > 0;
            text = c.getString(c.getColumnIndex("text"));
            type = c.getInt(c.getColumnIndex("type"));
            startTime = c.getLong(c.getColumnIndex("sttime"));
        } else {
            // Not stored yet
            id = -1;
        }
    }

    /**
     * A one-off reminder returns startTime even when it is already past. A recurring reminder
     * steps the calendar by its period until the time is not before targetTime. Example: daily,
     * start 08:00 yesterday, target 09:00 today. The first step gives 08:00 today, which is still
     * before the target, and the second gives 08:00 tomorrow, which is returned.
     */
    private long nextOccurrenceAfter(long targetTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        boolean recurring = type != TYPE_ONEOFF;
        long nextTime = cal.getTimeInMillis();
        if (recurring) {
            boolean set = false;
            // When the start is already at or after the target, the first pass leaves the calendar
            // untouched, so startTime itself is returned.
            if (nextTime >= targetTime) {
                do {
                    if (!set) {
                        set = true;
                    } else
                    // Keep increasing until in future
                    {
                        if (type == TYPE_DAILY) {
                            cal.add(Calendar.DATE, 1);
                        } else if (type == TYPE_WEEKLY) {
                            cal.add(Calendar.WEEK_OF_YEAR, 1);
                        } else if (type == TYPE_MONTHLY) {
                            cal.add(Calendar.MONTH, 1);
                        } else if (type == TYPE_YEARLY) {
                            cal.add(Calendar.YEAR, 1);
                        }
                    }
                    nextTime = cal.getTimeInMillis();
                    if (!(nextTime < targetTime)) {
                        break;
                    }
                } while (true);
            } else {
                // Increase until next time in future
                do {
                    // This branch always advances at least one period, because startTime is known
                    // to be before the target.
                    if (type == TYPE_DAILY) {
                        cal.add(Calendar.DATE, 1);
                    } else if (type == TYPE_WEEKLY) {
                        cal.add(Calendar.WEEK_OF_YEAR, 1);
                    } else if (type == TYPE_MONTHLY) {
                        // Calendar clamps the day of the month, so a start on Jan 31 moves to the
                        // last day of February, and later steps continue from that clamped day.
                        cal.add(Calendar.MONTH, 1);
                    } else if (type == TYPE_YEARLY) {
                        cal.add(Calendar.YEAR, 1);
                    }

                    nextTime = cal.getTimeInMillis();
                } while (nextTime < targetTime);
            }
        }
        return nextTime;
    }

    /**
     * Get calculated next occurrence
     */
    public long getNextOccurrence() {
        return nextOccurrenceAfter(System.currentTimeMillis());
    }

    /**
     * Save/update reminder into database.
     *
     * @param context Given context.
     */
    public void save(Context context) {
        // Update database
        ContentValues values = new ContentValues();
        values.put("en", enabled ? 1 : 0);
        values.put("text", text);
        values.put("type", type);
        values.put("sttime", startTime);

        if (id == -1) {
            ContentResolver cr = context.getContentResolver();
            // The inserted row's URI ends in the new row id, which replaces -1 so later saves
            // update this row.
            id = (int) ContentUris.parseId(cr.insert(ShouterContract.Reminders.REMINDERS_URI, values));
        } else {
            // Existing item
            ContentResolver cr = context.getContentResolver();
            cr.update(ShouterContract.Reminders.REMINDERS_URI, values, "_id = ?", new String[]{String.valueOf(id)});
        }
        // Passing enabled means that saving a disabled reminder cancels any alarm already set for
        // it.
        scheduleAlarm(context, enabled);
    }

    public void scheduleAlarm(Context context, boolean forAdd) {
        // Gives each reminder its own PendingIntent, and the same id rebuilds an equal one, so
        // cancel matches it; for example, id 7 uses 10007.
        final int requestCode = (id + 10000);
        // Service intent that speaks the reminder text
        Bundle extras = ShoutSpeaker.createBundle("announcement", null);
        extras.putString("address", "vrem");
        extras.putString("content", text);
        // The reminder id travels in the "duration" extra.
        extras.putLong("duration", id);

        Intent intent = TtsService.createIntent(context, extras);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so edited text is
        // what gets spoken.
        PendingIntent pi = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long nextOccurrence = nextOccurrenceAfter(now);
        // Schedules only when asked to, when enabled, and when the next time is strictly in the
        // future; a past one-off reminder falls through to cancel.
        if (forAdd && nextOccurrence > now && enabled) {
            alarmManager.cancel(pi);
            ShouterUtils.scheduleAlarm(alarmManager, true, pi, nextOccurrence, -1L);
        } else {
            // Cancel alarm
            alarmManager.cancel(pi);
        }
    }

    /**
     * The alarm is cancelled first, since building its pending intent needs this object's id and
     * text.
     */
    public void delete(Context context) {
        // Cancel alarm
        scheduleAlarm(context, false);
        // Delete from the database
        ContentResolver cr = context.getContentResolver();
        cr.delete(ShouterContract.Reminders.REMINDERS_URI, "_id = ?", new String[]{String.valueOf(id)});
    }
}
