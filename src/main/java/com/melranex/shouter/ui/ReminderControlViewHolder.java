/*
 * List row that starts adding a reminder. A tap counts the stored reminders, then opens the PRO
 * dialog once three or more exist, or otherwise a dialog for a new reminder.
 */
package com.melranex.shouter.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.util.BoundViewHolder;

/**
 * ViewHolder for the list item that adds a reminder.
 */

public class ReminderControlViewHolder extends BoundViewHolder {
    public ReminderControlViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listitem_reminder_control, parent, false));
        itemView.setOnClickListener(ReminderControlViewHolder::onAddClick);
    }

    private static void onAddClick(View v) {
        ContentResolver cr = v.getContext().getContentResolver();
        int count = 0;
        // Only the _id column is requested, because just the row count is needed; a null cursor
        // leaves the count at 0, so creation is allowed.
        Cursor cursor = cr.query(ShouterContract.Reminders.REMINDERS_URI, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // The view's context must be an AppCompatActivity, or this cast throws.
        FragmentManager fm = ((AppCompatActivity) v.getContext()).getSupportFragmentManager();
        // For example, 2 stored reminders open the new-reminder dialog, while 3 open the PRO
        // dialog.
        if (count >= 3) {
            // Ask for PRO upgrade
            ProNotifications.openProDialog(fm);
        } else {
            // Create new
            ReminderDialogFragment.newInstance(fm, (Reminder) null);
        }

    }
}
