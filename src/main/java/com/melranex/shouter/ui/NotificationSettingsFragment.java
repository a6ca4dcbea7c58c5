/*
 * Settings screen for reading app notifications aloud. It builds its preferences from XML, wires
 * click and change listeners, and opens a dialog that edits the spoken prefix and suffix.
 * loadNotificationStatus works out status text, an icon label and an example line on a background
 * thread. It hands them to the main thread as an array through one callback, and the
 * listener-permission flag through another. onSettingsReady starts that load, and it runs again
 * after the format is saved or reset and after preferences are reset, so the summaries stay
 * current.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.util.ResultCallback;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.NotificationShoutSource;
import com.melranex.shouter.database.BaseShoutSource;

public class NotificationSettingsFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {

    static boolean isJellyBeanMr2 = Build.VERSION.SDK_INT >= 18;
    /**
     * Attached only to the enable preference. The boolean returned by onVolumeChanged decides
     * whether the new value is stored.
     */
    protected Preference.OnPreferenceChangeListener changeListener = (Preference preference, Object newValue) -> onVolumeChanged(preference, newValue);

    /**
     * Both callbacks may be null and are then skipped. The AsyncTask fields carry the values from
     * doInBackground to onPostExecute. THREAD_POOL_EXECUTOR lets several loads run in parallel.
     */
    public static void loadNotificationStatus(Context context,
                                              ResultCallback<Boolean> resultCallback,
                                              final ResultCallback<CharSequence[]> callback) {
        new AsyncTask<Void, Void, Void>() {
            CharSequence statusText;
            CharSequence statusIcon;
            CharSequence exampleText;
            boolean notificationEnabled;
            int shoutAppCount;

            @Override
            protected Void doInBackground(Void... params) {

                //compute ex
                StringBuilder appPrefixBuilder = new StringBuilder().append("ex- ");
                NotificationShoutSource source = AppSettings.from(context).getNotificationSource();
                // The example is "ex- " followed by whatever appendLine adds from the saved
                // app-name flag, prefix and suffix.
                exampleText = source.appendLine(source.shouldReadAppName(), source.getPrefix(), source.getSuffix(), appPrefixBuilder).toString();
                shoutAppCount = source.countPackages();

                //compute status
                boolean prefNotificationOn = AppSettings.from(context).getPrefs().getBoolean(context.getString(R.string.pk_enable_notification), true);
                notificationEnabled = ShouterUtils.isNotificationListenerEnabled(context);

                // The feature is effectively on only when the system listener permission and the
                // user preference are both on.
                boolean effectiveNotificationOn = notificationEnabled && prefNotificationOn;
                if (effectiveNotificationOn) {
                    //both permission and userpreference are on
                    statusText = context.getString(R.string.desc_T_app_selected_for_shout, shoutAppCount > 0 ? Integer.toString(shoutAppCount) : context.getString(R.string.sfc_no));
                    statusIcon = BasePreferenceFragment.buildLabel(context, R.string.feature_app_notification, shoutAppCount > 0 ? R.drawable.ic_tick : R.drawable.ic_warning);
                } else {
                    // Preference on but permission off gives the permissions-required text with a
                    // warning icon. Preference off gives click-to-enable with a disabled icon.
                    statusText = context.getString(prefNotificationOn ? R.string.sgfc_permissions_required : R.string.desc_click_to_enable);
                    statusIcon = BasePreferenceFragment.buildLabel(context, R.string.feature_app_notification,
                            prefNotificationOn ? R.drawable.ic_warning : R.drawable.ic_disabled);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The order matters: index 0 is the icon, 1 the status text and 2 the example,
                // which is what updateSummaries reads.
                CharSequence[] result1 = {statusIcon, statusText, exampleText};

                if (callback != null) {
                    callback.onResult(result1);
                }
                if (resultCallback != null) {
                    // This passes only the permission state, not the combined state, so the info
                    // banner depends on the permission alone.
                    resultCallback.onResult(notificationEnabled);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void saveMessageFormat(EditText prefix, EditText suffix, TextView name, final AppSettings.Notifier notifier, DialogInterface dialog, int which) {
        String prefixText = prefix.getText().toString();
        String suffixText = suffix.getText().toString();
        // A null tag on name is the first argument to appendLine. The live preview in
        // showMessageBuilder uses the same test, so saved and previewed formats agree.
        notifier.saveFormat(name.getTag() == null, prefixText, suffixText);
        // The reload refreshes the example summary so it shows the new format.
        onSettingsReady();
    }

    private void resetMessageFormat(final AppSettings.Notifier notifier, DialogInterface dialog, int which) {
        notifier.resetFormat();
        onSettingsReady();
    }

    private void updatePermissionsRequired(Boolean notificationGranted) {
        // The info text is shown while the permission is missing, and clicking it requests the
        // permission.
        setInfoText(!notificationGranted, getString(R.string.permissions_required), this::onPermissionsClick);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.notification_settings, rootKey);

        setRepeatPreference(R.string.pk_notif_repeat_count);
        setStreamPreference(R.string.pk_notif_stream);

        // The device-state summary fills its placeholder with the lowercased feature name.
        findPreferenceAt(R.string.pk_notif_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state,
                new Object[]{getString(R.string.feature_app_notification).toLowerCase()}));

        // All three of these preferences share onPreferenceClick, which branches on the key.
        findPreferenceAt(R.string.pk_notif_vn_customise).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_notif_device_state).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_shout_apps).setOnPreferenceClickListener(this);

        findPreferenceAt(R.string.pk_enable_notification).setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().setTitle(R.string.feature_app_notification);
    }

    @Override
    public void onSettingsReady() {
        loadNotificationStatus(
                context,
                this::updatePermissionsRequired,
                this::updateSummaries
        );
    }

    /**
     * The icon at s[0] is not used here. The customise item shows the example and the apps item
     * shows the status text.
     */
    private void updateSummaries(CharSequence[] s) {
        findPreferenceAt(R.string.pk_notif_vn_customise).setSummary(s[2]);
        findPreferenceAt(R.string.pk_shout_apps).setSummary(s[1]);
    }

    /**
     * The change is rejected only when the enable switch is turned on while the listener
     * permission is missing. In that case permissions are requested and the old value is kept.
     * Turning the switch off, or any other key, is always accepted.
     */
    private boolean onVolumeChanged(Preference preference, Object newValue) {
        String s = preference == null ? null : preference.getKey();
        if (s != null && getString(R.string.pk_enable_notification).equals(s))
            if ((Boolean) newValue) {
                boolean notificationOn = ShouterUtils.isNotificationListenerEnabled(context);
                if (!notificationOn) {
                    requestPermissions();
                    return false;
                }
            }
        return true;
    }

    @Override
    public BaseShoutSource stateSource() {
        return getSource();
    }

    public NotificationShoutSource getSource() {
        return database.getNotificationSource();
    }

    @Override
    public void resetPreferences() {
        super.resetPreferences();
        onSettingsReady();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pk_notif_vn_customise)))
            showMessageBuilder();
        else if (key.equals(getString(R.string.pk_notif_device_state))) {
            showDeviceState(key);
        } else if (key.equals(getString(R.string.pk_shout_apps))) {
            startActivity(AppSelectionActivity.createIntent(context));
        }
        // Always returns false after starting the action.
        return false;
    }

    private void showMessageBuilder() {
        final AppSettings.Notifier notifier = database.getNotificationSource();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.title_message_builder);
        View dialogView = View.inflate(context, R.layout.dialog_build_message, null);

        final TextView exampleUI = (TextView) dialogView.findViewById(R.id.text_example);
        final TextView name = (TextView) dialogView.findViewById(R.id.name);
        final EditText prefix = (EditText) dialogView.findViewById(R.id.prefix);
        final EditText suffix = (EditText) dialogView.findViewById(R.id.suffix);

        // The fields start from the saved values, so the preview and Done begin from the current
        // format.
        prefix.setText(notifier.getPrefix());
        suffix.setText(notifier.getSuffix());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String prefixText = prefix.getText().toString();
                String suffixText = suffix.getText().toString();

                // This uses the same null-tag rule as saveMessageFormat, so the preview matches
                // what gets saved.
                boolean includePrefix = name.getTag() == null;
                StringBuilder builder = new StringBuilder().append("ex-\n");
                CharSequence formattedText = notifier.appendLine(includePrefix, prefixText, suffixText, builder);
                exampleUI.setText(formattedText);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Called once by hand, before the listeners are attached, to draw the first preview. Its
        // arguments are ignored.
        textWatcher.onTextChanged(null, 0, 0, 0);


        prefix.addTextChangedListener(textWatcher);
        suffix.addTextChangedListener(textWatcher);
        ((TextView) dialogView.findViewById(R.id.name)).setText("*app name*");
        ((TextView) dialogView.findViewById(R.id.content)).setText("*content of the notification*");
        builder.setView(dialogView);
        // Done saves, Cancel only closes the dialog, and Reset restores the default format. Both
        // Done and Reset reload the status afterwards.
        builder.setPositiveButton(R.string.sfc_done, (DialogInterface dialog, int which) -> saveMessageFormat(prefix, suffix, name, notifier, dialog, which));
        builder.setNegativeButton(R.string.sfc_cancel, null);
        builder.setNeutralButton(R.string.sfc_reset, (DialogInterface dialog, int which) -> resetMessageFormat(notifier, dialog, which));
        builder.show();
    }

    private boolean onPermissionsClick(Preference preference) {
        requestPermissions();
        return false;
    }
}
