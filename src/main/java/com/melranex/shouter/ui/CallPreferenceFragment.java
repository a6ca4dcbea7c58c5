/*
 * Builds the call-announcement settings screen: repeat-count choices, audio stream, device-state
 * summary, a message builder, and a link to the blacklist screen. The message builder previews
 * prefix and suffix live through the notifier's appendLine and saves them with saveFormat.
 * onSettingsReady recomputes the customise summary and the permission state on a background
 * thread. It then updates the summary, the permission info row and the enable switch on the main
 * thread. It reruns after a dialog save, a dialog reset and a preference reset.
 */
package com.melranex.shouter.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.CallShoutSource;

public class CallPreferenceFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Reading the number aloud is allowed exactly when the name view carries no tag. dialog and
     * which are only there to match the click-listener shape.
     */
    private void saveMessageConfig(EditText prefixEditText, EditText suffixEditText,
                                   TextView dummyNameView, AppSettings.Notifier notifier,
                                   DialogInterface dialog, int which) {
        String prefix = prefixEditText.getText().toString();
        String suffix = suffixEditText.getText().toString();
        boolean isNumberReadAllowed = dummyNameView.getTag() == null;
        notifier.saveFormat(isNumberReadAllowed, prefix, suffix);
        onSettingsReady();
    }

    private void resetMessageConfig(AppSettings.Notifier notifier, DialogInterface dialog, int which) {
        notifier.resetFormat();
        onSettingsReady();
    }

    private void showMessageBuilder() {
        // The call source is held as an AppSettings.Notifier, which provides the format getters,
        // appendLine, saveFormat and resetFormat used here.
        final AppSettings.Notifier notifier = database.getCallSource();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.title_message_builder);
        View dialogView = View.inflate(context, R.layout.dialog_build_message, null);
        final TextView exampleView = (TextView) dialogView.findViewById(R.id.text_example);
        final TextView dummyNameView = (TextView) dialogView.findViewById(R.id.name);
        final EditText prefixEditText = (EditText) dialogView.findViewById(R.id.prefix);
        final EditText suffixEditText = (EditText) dialogView.findViewById(R.id.suffix);
        prefixEditText.setText(notifier.getPrefix());
        suffixEditText.setText(notifier.getSuffix());
        // Only onTextChanged does anything. On each edit it rebuilds the preview from both fields
        // with number reading forced on, starting from "ex-" and a newline.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String prefix = prefixEditText.getText().toString();
                String suffix = suffixEditText.getText().toString();
                exampleView.setText(notifier.appendLine(true, prefix, suffix, new StringBuilder("ex-\n")));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Called once by hand before the listeners are attached, so the preview is filled when the
        // dialog opens; its arguments are ignored.
        textWatcher.onTextChanged(null, 0, 0, 0);
        prefixEditText.addTextChangedListener(textWatcher);
        suffixEditText.addTextChangedListener(textWatcher);

        // Uses the same R.id.name view as dummyNameView and fills it with placeholder caller text,
        // while the content view gets a single dot.
        TextView nameView = (TextView) dialogView.findViewById(R.id.name);
        nameView.setText("*caller name*");
        TextView messageView = (TextView) dialogView.findViewById(R.id.content);
        messageView.setText(".");

        builder.setView(dialogView);
        // Done saves the format, Cancel with a null listener just dismisses, and Reset restores
        // the notifier's format.
        builder.setPositiveButton(R.string.sfc_done,
                (dialog, which) -> saveMessageConfig(prefixEditText, suffixEditText, dummyNameView, notifier, dialog, which));
        builder.setNegativeButton(R.string.sfc_cancel, null);
        builder.setNeutralButton(R.string.sfc_reset,
                (dialog, which) -> resetMessageConfig(notifier, dialog, which));
        builder.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.call_settings, rootKey);

        // The four labels map to the stored values "0", "1", "2" and "8", with "while on call"
        // stored as "8".
        setListEntries(R.string.pk_call_repeat_count,
                new String[] {getString(R.string.repeat_zero), getString(R.string.repeat_one), getString(R.string.repeat_two), getString(R.string.repeat_while_on_call)},
                new String[] {"0", "1", "2", "8"}, 3);
        setStreamPreference(R.string.pk_call_stream);
        findPreferenceAt(R.string.pk_call_device_state)
                .setSummary(getString(R.string.desc_read_T_during_these_device_state,
                        getString(R.string.sgfc_call_details).toLowerCase()));

        // All three click preferences share this fragment's onPreferenceClick, which tells them
        // apart by key.
        findPreferenceAt(R.string.pk_call_vn_customise).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_call_device_state).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_call_blacklist).setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().setTitle(R.string.sfc_call);
    }

    @Override
    public void onSettingsReady() {
        new AsyncTask<Void, Void, Void>() {
            // Set in doInBackground and read in onPostExecute on the main thread.
            public String summary;
            public boolean permissionHandled;

            // A member of the task, referenced as this::onPermissionsClicked in onPostExecute. It
            // calls the fragment's checkPermissions and reports the click as not consumed.
            private boolean onPermissionsClicked(Preference preference) {
                checkPermissions();
                return false;
            }

            @Override
            protected Void doInBackground(Void... params) {
                final CallShoutSource shoutSource = database.getCallSource();
                // Unlike the dialog preview, the summary uses the stored number-read flag and
                // starts with "ex-" and a space instead of a newline.
                summary = shoutSource.appendLine(shoutSource.isNumberReadAllowed(),
                        shoutSource.getPrefix(), shoutSource.getSuffix(), new StringBuilder("ex- ")).toString();
                permissionHandled = isPermissionHandled();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The enable switch stays disabled until permission is handled, and the info row
                // is shown only while it is not.
                findPreferenceAt(R.string.pk_call_vn_customise).setSummary(summary);
                setInfoText(!permissionHandled, getString(R.string.permissions_required), this::onPermissionsClicked);
                findPreferenceAt(R.string.pk_enable_call).setEnabled(permissionHandled);
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public BaseShoutSource stateSource() {
        return getSource();
    }

    public CallShoutSource getSource() {
        return database.getCallSource();
    }

    @Override
    public void resetPreferences() {
        super.resetPreferences();
        onSettingsReady();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Every branch returns false after acting; a key matching none of the three does nothing.
        if (key.equals(getString(R.string.pk_call_vn_customise))) {
            showMessageBuilder();
        } else if (key.equals(getString(R.string.pk_call_device_state))) {
            showDeviceState(key);
        } else if (key.equals(getString(R.string.pk_call_blacklist))) {
            startActivity(BlackListActivity.createIntent(context, 1));
        }
        return false;
    }
}
