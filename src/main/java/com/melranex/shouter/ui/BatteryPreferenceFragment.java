/*
 * Builds the battery-announcement settings screen and opens a dialog where each battery event can
 * be switched on and given its own spoken text. loadBatteryStatus works out the screen's label,
 * hint and permission state on a background thread. It then hands them back on the main thread
 * through two callbacks. onSettingsReady reruns that load after every dialog save, dialog reset
 * and preference reset, so the permission info row stays current. Turning the enable switch on
 * requires notification listener access. Without it the change is refused and permissions are
 * requested; with it the message builder opens and the source is refreshed.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.BatteryShoutSource;
import com.melranex.shouter.util.ResultCallback;

public class BatteryPreferenceFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Bound to this fragment instance and attached only to the enable-battery preference in
     * onCreatePreferences.
     */
    protected Preference.OnPreferenceChangeListener changeListener = BatteryPreferenceFragment.this::onEnableBatteryChanged;

    public BatteryPreferenceFragment() {
    }

    /**
     * Static, so it needs only a Context. Either callback may be null and is then skipped. onBuilt
     * receives {label, hint, null}, and onLoaded then receives the permission result.
     */
    public static void loadBatteryStatus(final Context context,
                                         final ResultCallback<Boolean> onLoaded,
                                         final ResultCallback<CharSequence[]> onBuilt) {
        // The thread pool executor lets this load run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {

            // These are written in doInBackground and read in onPostExecute, which AsyncTask runs
            // on the main thread after the background work finishes.
            CharSequence hint;
            CharSequence label;
            boolean isEnabled;

            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = AppSettings.from(context).getPrefs();
                boolean defaultEnabled = prefs.getBoolean(context.getString(R.string.pk_enable_battery), true);
                // Permission counts as granted whenever BatteryShoutSource.isOreo is false; only
                // when it is true does notification listener access decide.
                boolean hasPermission =  !BatteryShoutSource.isOreo || ShouterUtils.isNotificationListenerEnabled(context);
                boolean enabled = defaultEnabled && hasPermission;
                if (!enabled) {
                    // With the stored flag false, the row shows ic_disabled and the
                    // click-to-enable hint. With the flag true but no permission, it shows
                    // ic_warning and the permissions-required hint.
                    int iconId =  !defaultEnabled ? R.drawable.ic_disabled : R.drawable.ic_warning;
                    hint = context.getString(defaultEnabled ? R.string.sgfc_permissions_required : R.string.desc_click_to_enable);
                    label = BasePreferenceFragment.buildLabel(context, R.string.title_battery, iconId);
                } else {
                    hint = context.getString(R.string.desc_click_to_customize);
                    label = BasePreferenceFragment.buildLabel(context, R.string.title_battery, R.drawable.ic_tick);
                }
                // The reported value is the permission alone, not the stored flag, so
                // updateEnabledState reacts only to missing permission.
                isEnabled = hasPermission;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onBuilt != null) {
                    onBuilt.onResult(new CharSequence[]{label, hint, null});
                }
                if (onLoaded != null) {
                    onLoaded.onResult(isEnabled);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used by the dialog's neutral button; dialog and which only match the click-listener shape.
     * Clearing the settings is followed by a status reload.
     */
    private void resetBatteryConfig(BatteryShoutSource shoutSource,
                                    DialogInterface dialog, int which) {
        shoutSource.clearSettings();
        onSettingsReady();
    }

    /**
     * CheckedTextView does not flip its own state, so this listener toggles it by hand. Rows that
     * cannot be toggled open the pro dialog instead.
     */
    private void onStatusClicked(BatteryShoutSource shoutSource, View v) {
        // Power connected, and battery full in some states, are not toggled here
        boolean canToggle = v.getId() != R.id.ctv_power_connected;
        // Battery full is blocked only while the source reports isInactiveTooLong; otherwise it
        // toggles like the other rows.
        if (canToggle && v.getId() == R.id.ctv_battery_full
                && shoutSource.isInactiveTooLong()) {
            canToggle = false;
        }
        if (canToggle) {
            // This listener is attached only to the five CheckedTextViews in showMessageBuilder,
            // so the cast matches every view it receives.
            CheckedTextView checkBox = (CheckedTextView) v;
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            ProNotifications.openProDialog(getChildFragmentManager());
        }
    }

    /**
     * Reads each checked state and text and passes them to saveSettings in a fixed order:
     * connected, disconnected, low, full, then stat with prefix and suffix. It then reloads the
     * status. dialog and which are not read.
     */
    void saveBatteryConfig(BatteryShoutSource shoutSource,
                                   CheckedTextView connectedCheckedView,
                                   EditText connectedEditTxt,
                                   CheckedTextView disconnectedCheckedView,
                                   EditText disconnectedEditTxt,
                                   CheckedTextView lowCheckedView,
                                   EditText lowEditTxt,
                                   CheckedTextView fullCheckedView,
                                   EditText fullEditTxt,
                                   CheckedTextView statCheckedView,
                                   EditText statPrefix,
                                   EditText statSuffix,
                                   DialogInterface dialog,
                                   int which) {
        shoutSource.saveSettings(
                connectedCheckedView.isChecked(), connectedEditTxt.getText().toString(),
                disconnectedCheckedView.isChecked(), disconnectedEditTxt.getText().toString(),
                lowCheckedView.isChecked(), lowEditTxt.getText().toString(),
                fullCheckedView.isChecked(), fullEditTxt.getText().toString(),
                statCheckedView.isChecked(), statPrefix.getText().toString(), statSuffix.getText().toString()
        );
        onSettingsReady();
    }

    private void updateEnabledState(Boolean result) {
        // The info row is shown when permission is missing, and clicking it goes to
        // onPermissionsClicked.
        setInfoText(!result, getString(R.string.permissions_required), this::onPermissionsClicked);
    }

    private static void onStatusReady(CharSequence[] result) {
        // The built status texts are not shown on this screen
    }

    /**
     * Acts only when the enable-battery key is turned on. Turning it off, any other key, or a null
     * preference returns true and the change is stored. Returning false keeps the switch off while
     * permissions are requested.
     */
    private boolean onEnableBatteryChanged(Preference preference, Object newValue) {
        String key = preference == null ? null : preference.getKey();
        // The cast requires a two-state preference whose new value is a Boolean.
        boolean newIsEnabled = (Boolean) newValue;
        if (key != null && getString(R.string.pk_enable_battery).equals(key) && newIsEnabled) {
            if (!ShouterUtils.isNotificationListenerEnabled(context)) {
                requestPermissions();
                return false;
            } else {
                showMessageBuilder();
                getSource().refresh(newIsEnabled);
            }
        }
        return true;
    }

    private void showMessageBuilder() {
        // Every dialog view is final so the listeners built below can capture it.
        final BatteryShoutSource shoutSource = database.getBatterySource();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.SimpleDialogTheme);

        builder.setTitle(R.string.title_message_builder);
        View dialogView = View.inflate(context, R.layout.dialog_build_message_battery, null);
        final CheckedTextView connectedCheckedView = (CheckedTextView) dialogView.findViewById(R.id.ctv_power_connected);
        final CheckedTextView disconnectedCheckedView = (CheckedTextView) dialogView.findViewById(R.id.ctv_power_disconnected);
        final CheckedTextView lowCheckedView = (CheckedTextView) dialogView.findViewById(R.id.ctv_battery_low);
        final CheckedTextView fullCheckedView = (CheckedTextView) dialogView.findViewById(R.id.ctv_battery_full);
        final CheckedTextView statCheckedView = (CheckedTextView) dialogView.findViewById(R.id.ctv_battery_stat);

        final EditText connectedEditTxt = (EditText) dialogView.findViewById(R.id.edt_power_connected);
        final EditText disconnectedEditTxt = (EditText) dialogView.findViewById(R.id.edt_power_disconnected);
        final EditText lowEditTxt = (EditText) dialogView.findViewById(R.id.edt_battery_low);
        final EditText fullEditText = (EditText) dialogView.findViewById(R.id.edt_battery_full);
        final EditText statPrefixText = (EditText) dialogView.findViewById(R.id.edt_battery_stat_prefix);
        final EditText statSuffixText = (EditText) dialogView.findViewById(R.id.edt_battery_stat_suffix);

        // The stat prefix and suffix come from the default SharedPreferences, falling back to
        // string resources when no value is stored.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A single listener serves all five rows and tells them apart by view id inside
        // onStatusClicked.
        View.OnClickListener clickListener = v -> onStatusClicked(shoutSource, v);
        connectedCheckedView.setOnClickListener(clickListener);
        disconnectedCheckedView.setOnClickListener(clickListener);
        lowCheckedView.setOnClickListener(clickListener);
        fullCheckedView.setOnClickListener(clickListener);
        statCheckedView.setOnClickListener(clickListener);

        // The stream numbers per row are: connected 1, disconnected 2, low 3, full 5 and stat 4.
        // Stat and full are not in row order.
        connectedCheckedView.setChecked(shoutSource.isStreamEnabled(1));
        disconnectedCheckedView.setChecked(shoutSource.isStreamEnabled(2));
        lowCheckedView.setChecked(shoutSource.isStreamEnabled(3));
        fullCheckedView.setChecked(shoutSource.isStreamEnabled(5));
        statCheckedView.setChecked(shoutSource.isStreamEnabled(4));

        // Only the four event rows load a message from the source; the stat row uses the prefix
        // and suffix fields instead.
        connectedEditTxt.setText(shoutSource.getBatteryMessage(1, 0));
        disconnectedEditTxt.setText(shoutSource.getBatteryMessage(2, 0));
        lowEditTxt.setText(shoutSource.getBatteryMessage(3, 0));
        fullEditText.setText(shoutSource.getBatteryMessage(5, 0));
        statPrefixText.setText(prefs.getString(getString(R.string.pk_battery_shout_msg_for_pref), getString(R.string.default_battery_stat_pref)));
        statSuffixText.setText(prefs.getString(getString(R.string.pk_battery_shout_msg_for_suff), getString(R.string.default_battery_stat_suff)));

        builder.setView(dialogView);
        // Done saves through a listener that holds every dialog view. Cancel with a null listener
        // just dismisses the dialog, and Reset clears the stored settings.
        builder.setPositiveButton(R.string.sfc_done,
                new SaveBatteryConfigListener(this, shoutSource, connectedCheckedView, connectedEditTxt,
                        disconnectedCheckedView, disconnectedEditTxt, lowCheckedView, lowEditTxt,
                        fullCheckedView, fullEditText, statCheckedView, statPrefixText, statSuffixText));
        builder.setNegativeButton(R.string.sfc_cancel, null);
        builder.setNeutralButton(R.string.sfc_reset,
                (dialog, which) -> resetBatteryConfig(shoutSource, dialog, which));

        builder.show();
    }

    @SuppressWarnings("UnusedParameters")
    private boolean onPermissionsClicked(Preference v) {
        requestPermissions();
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The superclass setup runs before this screen's preferences are loaded from
        // R.xml.battery_settings.
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.battery_settings, rootKey);

        // Each key looked up below must exist in R.xml.battery_settings, or findPreferenceAt's
        // result cannot be dereferenced.
        setRepeatPreference(R.string.pk_battery_repeat_count);
        setStreamPreference(R.string.pk_battery_stream);
        // The summary is filled with the battery title in lower case.
        findPreferenceAt(R.string.pk_battery_device_state)
                .setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.title_battery).toLowerCase()));

        findPreferenceAt(R.string.pk_battery_vn_customise).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_battery_device_state).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_enable_battery).setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().setTitle(R.string.title_battery);
    }

    @Override
    public void onSettingsReady() {
        // The built status texts go to onStatusReady, which does nothing; only the permission
        // result changes this screen.
        loadBatteryStatus(context, this::updateEnabledState, BatteryPreferenceFragment::onStatusReady);
    }

    @Override
    public BaseShoutSource stateSource() {
        // Both stateSource and getSource return the source from database.getBatterySource().
        return getSource();
    }

    /**
     * Looks the source up in database on every call instead of caching it.
     */
    public BatteryShoutSource getSource() {
        return database.getBatterySource();
    }

    @Override
    public void resetPreferences() {
        // After the superclass reset, the status is reloaded so the info row matches the reset
        // values.
        super.resetPreferences();
        onSettingsReady();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the two preferences registered in onCreatePreferences reach here, so key is
        // expected to be non-null.
        String key = preference.getKey();
        if (key.equals(getString(R.string.pk_battery_vn_customise))) {
            showMessageBuilder();
        } else if (key.equals(getString(R.string.pk_battery_device_state))) {
            showDeviceState(key);
        }
        // Returns false for both keys after acting.
        return false;
    }
}
