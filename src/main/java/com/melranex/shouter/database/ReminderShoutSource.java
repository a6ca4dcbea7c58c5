/*
 * Reads the settings for reminder shouts, which use stream type 7: the screen-off, headphone and
 * silent-mode flags, the stream, the repeat count and whether to show a notification. It also
 * counts stored reminders through the content resolver. It needs no runtime permissions, so
 * canShout depends only on the switches and the device state.
 */
package com.melranex.shouter.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.melranex.shouter.R;

import java.util.List;

public class ReminderShoutSource extends BaseShoutSource {

    ReminderShoutSource(AppSettings settings) {
        super(settings, 7);
    }

    @Override
    public final boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_rs_screen_off_only), false);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_rs_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_rs_on_silent), false);
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_reminder), true);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_reminder_stream), null);
        // A missing or empty preference gives -1. A stored value that isn't numeric throws
        // NumberFormatException.
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public List<String> getRequiredPermissions() {
        // A null list makes hasPermissions return true.
        return null;
    }

    public int getRepeatCount() {
        try {
            // A missing key parses the default "0". An unparsable value is logged and gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_reminder_repeat_count), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean shouldShowNotification() {
        // Gives true when the key is unset.
        return prefs.getBoolean(getResString(R.string.pk_reminder_notification), true);
    }

    public int countReminders() {
        // Only _id is projected, since only the row count is used. A null cursor counts as 0; a
        // non-null one is closed once counted.
        Cursor remindersCursors = context.getContentResolver().query(ShouterContract.Reminders.REMINDERS_URI, new String[]{"_id"}, null, null, null);
        int count = 0;
        if (remindersCursors != null) {
            count = remindersCursors.getCount();
            remindersCursors.close();
        }
        return count;
    }

}
