/*
 * Preference screen for time announcements. onCreatePreferences wires three change listeners and
 * two click listeners. Each change listener reschedules announcements through
 * ShouterApplication.scheduleTimeAnnouncement, passing the new value alongside values read from
 * TimePrefs. Summaries refresh through onSettingsReady: it calls loadSummary, which reads settings
 * off the main thread, and then showSummary puts the next announcement time on the interval
 * preference. A message-builder dialog edits the spoken prefix and time format, with a live
 * preview.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.TimePrefs;
import com.melranex.shouter.util.ResultCallback;

import java.util.Calendar;

public class TimeSettingsFragment extends NotificationPreferenceFragment implements
        Preference.OnPreferenceClickListener {

    protected Preference.OnPreferenceChangeListener enableTimeListener = (pref, newValue) -> onEnableTimeChanged(pref, newValue);

    private Preference.OnPreferenceChangeListener exactTimeListener = (preference, newValue) -> onExactTimeChanged(preference, newValue);

    /**
     * The interval preference is handled by onVolumeChanged.
     */
    private Preference.OnPreferenceChangeListener intervalListener = (i, v) -> onVolumeChanged((Preference) i, (Object)v);


    /**
     * Returns nothing; the callback receives the array {title, summary, nextTime} later, on the
     * main thread.
     */
    public static void loadSummary(final Context context, ResultCallback<CharSequence[]> callback) {

        AsyncTask<Void, Object, Void> task = new AsyncTask<Void, Object, Void>() {
            public CharSequence title, summary, nextTime;

            @Override
            protected Void doInBackground(Void... params) {
                AppSettings appSettings = AppSettings.from(context);
                // The enable flag defaults to true when nothing is stored, which picks the tick
                // icon and the customize text.
                boolean enableTime = appSettings.getPrefs().getBoolean(context.getString(R.string.pk_enable_time), true);
                title = BasePreferenceFragment.buildLabel(context, R.string.sfc_time, enableTime ? R.drawable.ic_tick : R.drawable.ic_disabled);
                summary = context.getString(enableTime ? R.string.desc_click_to_customize : R.string.desc_click_to_enable);

                Calendar calendar = Calendar.getInstance();
                // The next trigger time comes back in epoch milliseconds and is formatted with the
                // stored format id and the "next announcement at" prefix.
                calendar.setTimeInMillis(appSettings.getTimePrefs().getNextTriggerTime());
                CharSequence nextTimeFormatted = appSettings.getTimePrefs().formatTime(calendar,
                        context.getString(R.string.next_announcement_at_), appSettings.getTimePrefs().getFormatId(), null);
                nextTime = nextTimeFormatted.toString();

                return null;
            }

            @Override
            protected void onPostExecute(Void d) {
                super.onPostExecute(d);
                CharSequence[] items = {title, summary, nextTime};
                // A null callback is allowed; the loaded text is then dropped.
                if (callback != null) {
                    callback.onResult(items);
                }
            }
        };
        // The thread pool lets this task run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveMessageFormat(EditText text, Spinner spinner, TimePrefs prefs, DialogInterface dialogInterface, int i) {
        // The spinner position is stored as the format id, so the order of TIME_FORMAT_OPTIONS
        // must match the ids that formatTime expects.
        prefs.savePrefix(text.getText().toString(), spinner.getSelectedItemPosition());
        // The summary is reloaded because the next-time text depends on the format id.
        onSettingsReady();
    }

    private void resetMessageFormat(TimePrefs prefs, DialogInterface dialogInterface, int i) {
        prefs.clearPrefix();
        onSettingsReady();
    }

    private void showSummary(CharSequence[] items) {
        // Of the three loaded items, only nextTime (index 2) is shown, on the interval preference.
        findPreferenceAt(R.string.pk_time_interval).setSummary(items[2]);
    }

    private boolean onVolumeChanged(Preference p, Object v) {
        String interval = (String) v;
        // Only "180" is accepted. Returning true lets the preference store it; any other value
        // returns false, so the stored interval is unchanged and the pro dialog opens instead.
        boolean toShow = "180".equals(interval);
        if (toShow) {
            // Request code 6543 is matched in onActivityResult.
            startActivityForResult(TimeSelectionActivity.createIntent(context, interval, database.getTimePrefs().getFormatId()), 6543);
            // The change listener runs before the new value is saved, so the parsed interval is
            // passed in directly rather than read back from TimePrefs.
            ShouterApplication.from(context).scheduleTimeAnnouncement(database.getTimePrefs().isEnabled(), Integer.parseInt(interval), database.getTimePrefs().isExactEnabled());
        }
        else {
            ProNotifications.openProDialog(getFragmentManager());
        }
        onSettingsReady();
        return toShow;
    }

    private void showMessageBuilder() {

        final TimePrefs prefs = database.getTimePrefs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.title_message_builder);

        View view = View.inflate(context, R.layout.dialog_build_message_time, null);
        final TextView exampleText = view.findViewById(R.id.text_example);
        final Spinner formatSpinner = view.findViewById(R.id.time_format);
        final EditText prefixEdit = view.findViewById(R.id.prefix);

        prefixEdit.setText(prefs.getPrefix());

        ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, prefs.TIME_FORMAT_OPTIONS);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        formatSpinner.setSelection(prefs.getFormatId());

        // onTextChanged ignores its arguments and reads the views directly, which is why the code
        // also calls it with null to refresh the preview.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String prefix = prefixEdit.getText().toString();
                int formatId = formatSpinner.getSelectedItemPosition();
                exampleText.setText(prefs.formatTime(Calendar.getInstance(), prefix, formatId, new StringBuilder().append("ex-\n")));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A format change rebuilds the preview just as typing does.
                textWatcher.onTextChanged(null, 0, 0, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fills the preview once before the watcher is attached, so the dialog opens showing an
        // example.
        textWatcher.onTextChanged(null, 0, 0, 0);
        prefixEdit.addTextChangedListener(textWatcher);

        builder.setView(view);

        builder.setPositiveButton(R.string.sfc_done, (dlg, i) -> saveMessageFormat(prefixEdit, formatSpinner, prefs, dlg, i));
        builder.setNegativeButton(R.string.sfc_cancel, null);
        // Reset clears the stored prefix; either way onSettingsReady reloads the summary.
        builder.setNeutralButton(R.string.sfc_reset, (dlg, i) -> resetMessageFormat(prefs, dlg, i));
        builder.show();
    }

    private void refreshSummaries() {
        onSettingsReady();
    }

    private boolean onExactTimeChanged(Preference preference, Object newValue) {
        // newValue is the exact-time flag that has not been saved yet; the enabled flag and
        // interval come from stored prefs.
        ShouterApplication.from(context).scheduleTimeAnnouncement(database.getTimePrefs().isEnabled(), database.getTimePrefs().getInterval(), (boolean) newValue);
        return true;
    }

    private boolean onEnableTimeChanged(Preference preference, Object newValue) {
        // A null preference gives a null key, so nothing is rescheduled, but the change is still
        // accepted.
        String key = preference == null ? null : preference.getKey();
        boolean isNewValueTrue = (boolean) newValue;

        if (key != null && getString(R.string.pk_enable_time).equals(key)) {
            ShouterApplication.from(context).scheduleTimeAnnouncement(isNewValueTrue, database.getTimePrefs().getInterval(), database.getTimePrefs().isExactEnabled());
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6543) {
            // On the result from TimeSelectionActivity, the summary is refreshed 500 ms later
            // through the list view's message queue. Other request codes go to the superclass.
            getListView().postDelayed(() -> refreshSummaries(), 500);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        super.onCreatePreferences(savedInstanceState, rootKey);

        setPreferencesFromResource(R.xml.time_settings, rootKey);
        setRepeatPreference(R.string.pk_time_repeat_count);
        setStreamPreference(R.string.pk_time_stream);
        // Labels and values pair by position, so "180" is the three-hour option and "15" is every
        // 15th minute.
        setListEntries(R.string.pk_time_interval, new String[]{
                "Every three hour\n(... 9:00, 12:00, 15.00....)\n",
                "Hourly\n(... 9:00, 10:00, 11.00....)\n",
                "Half-Hourly\n(... 9:00, 9:30, 10.00....)\n",
                "Every 15th minute\n(... 9:00, 9:15, 9.30....)\n"
        }, new String[]{"180", "60", "30", "15"}, -1);

        // The device-state summary inserts the lower-cased name of this feature into a shared
        // sentence.
        findPreferenceAt(R.string.pk_time_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state,
                getString(R.string.sfc_time).toLowerCase()));

        findPreferenceAt(R.string.pk_time_vn_customise).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_time_device_state).setOnPreferenceClickListener(this);

        findPreferenceAt(R.string.pk_enable_time).setOnPreferenceChangeListener(enableTimeListener);
        findPreferenceAt(R.string.pk_time_interval).setOnPreferenceChangeListener(intervalListener);
        findPreferenceAt(R.string.pk_enable_ts_exact).setOnPreferenceChangeListener(exactTimeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActionBar().setTitle(R.string.sfc_time);
    }

    @Override
    public void onSettingsReady() {
        // showSummary runs only when the background load finishes, not during this call.
        loadSummary(context, items -> showSummary(items));
    }

    @Override
    public BaseShoutSource stateSource() {
        // The state source is the same TimePrefs that the listeners read.
        return getSource();
    }

    public TimePrefs getSource() {
        return database.getTimePrefs();
    }

    @Override
    public void resetPreferences() {
        super.resetPreferences();
        onSettingsReady();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals(getString(R.string.pk_time_vn_customise))) {
            showMessageBuilder();
        }
        else if (key.equals(getString(R.string.pk_time_device_state))) {
            showDeviceState(key);
        }
        // Returning false reports the click as not consumed, even after a dialog opens.
        return false;
    }

}
