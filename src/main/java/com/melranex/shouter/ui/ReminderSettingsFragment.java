/*
 * Preference screen for reminders. It inflates reminder_settings, sets up the repeat-count, stream
 * and device-state preferences through the base class, and routes taps on device state and on the
 * reminder list to onPreferenceClick. Changing the enable switch reschedules every reminder.
 * loadSummaries works out a label and summary on a background thread and hands them over on the
 * main thread; onSettingsReady and resetPreferences use it to refresh the list entry's summary.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.ReminderShoutSource;
import com.melranex.shouter.util.ResultCallback;

/**
 * Configures reminder
 */
public class ReminderSettingsFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Registered on the enable-reminder preference in onCreatePreferences.
     */
    protected Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> onVolumeChanged(preference, newValue);

    /**
     * Reads the reminder count and the enable flag (default true) on the thread pool, then
     * delivers {label, summary, null} to the callback on the main thread; a null callback only
     * skips delivery.
     */
    public static void loadSummaries(final Context context, final ResultCallback<CharSequence[]> callback) {
        new AsyncTask<Void, Void, Void>() {
            int reminderCount;
            CharSequence label, summary;

            @Override
            protected Void doInBackground(Void... params) {
                reminderCount = AppSettings.from(context).getReminderSource().countReminders();
                boolean enabled = AppSettings.from(context).getPrefs().getBoolean(context.getString(R.string.pk_enable_reminder), true);
                int iconRes = 0;
                if (enabled) {
                    // With 0 reminders the count text is replaced by the sfc_no string and the
                    // warning icon is chosen; with 2, the text shows "2" and the icon is a tick.
                    summary = context.getString(R.string.desc_T_reminders_are_set, reminderCount > 0 ? Integer.toString(reminderCount) : context.getString(R.string.sfc_no));
                    iconRes = reminderCount > 0 ? R.drawable.ic_tick : R.drawable.ic_warning;
                } else {
                    // Disabled
                    summary = context.getString(R.string.desc_click_to_enable);
                    iconRes = R.drawable.ic_disabled;
                }
                label = BasePreferenceFragment.buildLabel(context, R.string.sfc_reminder, iconRes);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                CharSequence[] seq = new CharSequence[]{label, summary, null};
                if (callback != null) {
                    callback.onResult(seq);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses only the summary at index 1; the label is not used here.
     */
    private void showListSummary(CharSequence[] result) {
        Preference listPref = findPreferenceAt(R.string.pk_reminder_list);
        listPref.setSummary(result[1]);
    }

    private boolean onVolumeChanged(Preference preference, Object newValue) {
        // newValue is the switch's new Boolean state, passed straight on; returning true lets the
        // preference store the change.
        boolean changed = (Boolean) newValue;
        // Reschedule alarms
        ShouterApplication.from(context).rescheduleAllReminders(changed);
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        super.onCreatePreferences(bundle, s);
        setPreferencesFromResource(R.xml.reminder_settings, s);
        setRepeatPreference(R.string.pk_reminder_repeat_count);
        setStreamPreference(R.string.pk_reminder_stream);
        findPreferenceAt(R.string.pk_reminder_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.sfc_reminder).toLowerCase()));
        findPreferenceAt(R.string.pk_reminder_device_state).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_reminder_list).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_enable_reminder).setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().setTitle(R.string.sfc_reminder);
    }

    @Override
    public void onSettingsReady() {
        // The summary is filled in later, once the background load finishes.
        ReminderSettingsFragment.loadSummaries(context, seq -> showListSummary(seq));
    }

    @Override
    public BaseShoutSource stateSource() {
        return getSource();
    }

    public ReminderShoutSource getSource() {
        return database.getReminderSource();
    }

    @Override
    public void resetPreferences() {
        super.resetPreferences();
        // Reloads the summary so that it reflects the reset values.
        onSettingsReady();
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        final String key = pref.getKey();
        if (key.equals(getString(R.string.pk_reminder_device_state))) {
            // Device state
            showDeviceState(key);
        } else if (key.equals(getString(R.string.pk_reminder_list))) {
            // Start reminder manager activity
            startActivity(ReminderManagerActivity.createIntent(context));
        }
        // Returning false does not mark the click as consumed, so the preference's default click
        // handling still runs.
        return false;
    }
}
