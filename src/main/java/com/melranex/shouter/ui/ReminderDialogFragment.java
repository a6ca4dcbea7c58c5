/*
 * Dialog for creating or editing a reminder: its text, a start date and time, and an optional
 * repeat of every day, week, month or year. The reminder travels in the arguments bundle.
 * onCreateDialog reads it and seeds a Calendar that the date and time pickers then change, and
 * Save copies the text, time and repeat back before saving. The repeat is held in type: 0 for
 * none, 1 to 4 for the spinner positions. Delete is offered only for a reminder that already has
 * an id.
 */
package com.melranex.shouter.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melranex.shouter.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {
    /**
     * Both patterns follow the default locale. The time pattern gives text such as 9:05 PM.
     */
    final SimpleDateFormat dateFormat;
    final SimpleDateFormat timeFormat;
    /**
     * The working start time. The pickers write to it and Save stores its millis.
     */
    private Calendar calendar;
    private TextView dateText;
    private boolean isEditing;
    private TextView reminderText;
    private Spinner recurringSpinner;
    private CheckBox recurringCheck;
    private TextView timeText;
    private Reminder reminder;
    private Context context;

    public ReminderDialogFragment() {
        timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
        dateFormat = new SimpleDateFormat("dd/MMM/yyyy EEEE", Locale.getDefault());
    }

    /**
     * The month is zero-based, as DatePicker gives it.
     */
    private void setCalendarDate(int year, int month, int dayOfMonth) {
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
    }

    /**
     * A null reminder becomes new Reminder(null), so onCreateDialog always gets one. The dialog is
     * shown at once under tag "bpdf".
     */
    public static void newInstance(android.support.v4.app.FragmentManager fragmentManager, Reminder reminder) {
        ReminderDialogFragment reminderDialogFragment = new ReminderDialogFragment();
        Bundle bundle = new Bundle();
        Serializable serializable = reminder;
        if (reminder == null) {
            serializable = new Reminder(null);
        }
        bundle.putSerializable("rem", serializable);
        reminderDialogFragment.setArguments(bundle);
        reminderDialogFragment.show(fragmentManager, "bpdf");
    }

    private void onRecurringToggled(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            recurringSpinner.setVisibility(View.VISIBLE);
            // Positions 0 to 3 map to types 1 to 4. With no selection the position is -1, giving
            // 0, which is raised to 1, every day.
            reminder.type = recurringSpinner.getSelectedItemPosition() + 1;
            if (reminder.type == 0) {
                reminder.type = 1;
            }
            // Writing the selection back makes the spinner show the type now stored.
            recurringSpinner.setSelection(reminder.type - 1);
        } else {
            reminder.type = 0;
            recurringSpinner.setVisibility(View.GONE);
        }
    }

    private void updateLabels() {
        Date time = calendar.getTime();
        // Shows text such as "At 9:05 PM".
        timeText.setText(new StringBuilder().append("At ").append(timeFormat.format(time)).toString());
        // Today's date shows the today string. Any other day shows "From" followed by the full
        // date.
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            dateText.setText(R.string.sfc_today);
        } else {
            dateText.setText(new StringBuilder().append("From ").append(dateFormat.format(time)).toString());
        }
    }

    private void showDatePicker(View view) {
        // The calendar's zero-based month is passed straight in, matching what onDateSet hands
        // back.
        new DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(View view) {
        // false shows a 12-hour picker.
        new TimePickerDialog(context, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        context = getActivity();
        reminder = (Reminder) getArguments().getSerializable("rem");
        // Id -1 marks a reminder not yet saved, so it gets the create title and no Delete button.
        isEditing = reminder != null && reminder.id != -1;
        calendar = Calendar.getInstance();
        // A new reminder starts at the next full hour: at 14:37 the minutes and seconds are zeroed
        // to 14:00, and adding an hour gives 15:00.
        if (reminder.startTime > 0) {
            calendar.setTimeInMillis(reminder.startTime);
        } else {
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.HOUR, 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(new StringBuilder().append(getString(isEditing ? R.string.sfc_edit : R.string.sfc_create)).append(" ").append(getString(R.string.sfc_reminder)).toString());
        View inflate = View.inflate(context, R.layout.dialog_reminder, null);
        reminderText = (TextView) inflate.findViewById(R.id.reminder);
        timeText = (TextView) inflate.findViewById(R.id.txt_time);
        dateText = (TextView) inflate.findViewById(R.id.txt_date);
        recurringCheck = (CheckBox) inflate.findViewById(R.id.cb_recurring);
        recurringSpinner = (Spinner) inflate.findViewById(R.id.recurring_spinner);
        reminderText.setText(reminder.text);
        updateLabels();
        inflate.findViewById(R.id.txt_time).setOnClickListener(view -> showTimePicker(view));
        inflate.findViewById(R.id.txt_date).setOnClickListener(view -> showDatePicker(view));
        recurringCheck.setOnCheckedChangeListener((compoundButton, z) -> onRecurringToggled(compoundButton, z));
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, new String[]{getString(R.string.sgfc_every_day), getString(R.string.sgfc_every_week), getString(R.string.sgfc_every_month), getString(R.string.sgfc_every_year)});
        arrayAdapter.setDropDownViewResource(17367049);
        // The adapter must be set before the setSelection below, or there are no positions to
        // select.
        recurringSpinner.setAdapter(arrayAdapter);
        CheckBox checkBox = recurringCheck;
        boolean z = reminder.type != 0;
        // The spinner starts at the reminder's own repeat, which onRecurringToggled reads back.
        if (z) recurringSpinner.setSelection(reminder.type - 1);
        checkBox.setChecked(z);
        builder.setView(inflate);
        builder.setPositiveButton(R.string.sfc_save, this);
        builder.setNeutralButton(R.string.sfc_cancel, this);
        // BUTTON_NEGATIVE exists only while editing, so onClick deletes only reminders that are
        // already saved.
        if (isEditing) {
            builder.setNegativeButton(R.string.sfc_delete, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Positive saves and negative deletes.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    dismiss();
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    reminder.delete(context);
                    return;
                default:
                    return;
            }
        } else {
            // Values are read from the views at save time, not kept in step while editing. Type is
            // worked out the same way as in onRecurringToggled.
            reminder.startTime = calendar.getTimeInMillis();
            reminder.text = reminderText.getText().toString();
            reminder.type = recurringCheck.isChecked() ? recurringSpinner.getSelectedItemPosition() + 1 : 0;
            if (!isEditing) {
                // Only new reminders are switched on. An edit keeps its enabled state.
                reminder.enabled = true;
            }
            reminder.save(context);
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Only the date changes. The chosen hour and minute stay.
        setCalendarDate(year, month, dayOfMonth);
        updateLabels();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // A time already passed moves the reminder to tomorrow
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            Calendar instance = Calendar.getInstance();
            // Adding a day rolls over month and year ends. At 18:00 with today's date chosen,
            // picking 09:00 gives 09:00 tomorrow; a later chosen date is kept.
            instance.add(Calendar.DAY_OF_YEAR, 1);
            setCalendarDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
        }
        updateLabels();
    }
}
