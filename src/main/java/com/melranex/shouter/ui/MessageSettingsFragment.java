package com.melranex.shouter.ui;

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
import android.widget.EditText;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.MessageShoutSource;

/**
 * Message notification settings screen. onSettingsReady builds a preview line from the saved
 * prefix and suffix and checks permissions on a pool thread. Back on the main thread, it puts the
 * preview in the customise summary, shows a permission prompt when needed, and enables the enable
 * switch only when permissions are granted. It runs on every resume and after the format dialog
 * saves or resets, so the summary follows each edit. onPreferenceClick sends clicks to the format
 * builder dialog, the device-state screen or the blacklist activity, depending on the key.
 */
public class MessageSettingsFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		super.onCreatePreferences(bundle, s);

		setPreferencesFromResource(R.xml.message_settings, s);
		setRepeatPreference(R.string.pk_message_repeat_count);

		setStreamPreference(R.string.pk_message_stream);
		findPreferenceAt(R.string.pk_message_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.sfc_message).toLowerCase()));

		// All three keys share this fragment as their click listener; onPreferenceClick tells them
		// apart by key.
		findPreferenceAt(R.string.pk_message_vn_customise).setOnPreferenceClickListener(this);
		findPreferenceAt(R.string.pk_message_device_state).setOnPreferenceClickListener(this);
		findPreferenceAt(R.string.pk_message_blacklist).setOnPreferenceClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		getActivity().setTitle(R.string.sfc_message);
	}

	@Override
	public void onSettingsReady() {
		// exampleText and permissionsGranted are written in doInBackground and read only in
		// onPostExecute.
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			public String exampleText;
			public boolean permissionsGranted;

			// Returns false, so the prompt click is not consumed after the permission check
			// starts.
			private boolean onPermissionRequestClick(Preference preference) {
				checkPermissions();
				return false;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				MessageShoutSource notifier = database.getMessageSource();

				StringBuilder sb = new StringBuilder();
				sb.append("ex- ");
				// The always-allowed result is passed as the include-title flag, so the summary
				// preview is "ex- " followed by the line as appendLine builds it.
				boolean includeTitle = notifier.isAlwaysAllowed();
				exampleText = notifier.appendLine(includeTitle, notifier.getPrefix(), notifier.getSuffix(), sb).toString();
				permissionsGranted = getSource().hasPermissions();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// These preference updates run in onPostExecute because that method runs on the
				// main thread.
				findPreferenceAt(R.string.pk_message_vn_customise).setSummary(exampleText);
				setInfoText(!permissionsGranted, getString(R.string.permissions_required), preference -> onPermissionRequestClick(preference));
				findPreferenceAt(R.string.pk_enable_message).setEnabled(permissionsGranted);
				super.onPostExecute(aVoid);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public BaseShoutSource stateSource() {
		return getSource();
	}

	public MessageShoutSource getSource() {
		return database.getMessageSource();
	}

	/**
	 * nameView's tag decides the title flag in the same way as in the live preview, so the saved
	 * format matches what the dialog showed.
	 */
	private void saveMessageFormat(EditText prefixText, EditText suffixText, TextView nameView, AppSettings.Notifier notifier, DialogInterface dialog, int which) {
		String prefix = prefixText.getText().toString();
		String suffix = suffixText.getText().toString();

		notifier.saveFormat(nameView.getTag() == null, prefix, suffix);
		// Reruns the async load so the customise summary shows the new format.
		onSettingsReady();
	}

	private void resetMessageFormat(AppSettings.Notifier notifier, DialogInterface dialog, int which) {
		notifier.resetFormat();
		onSettingsReady();
	}

	private void showMessageBuilder() {
		AppSettings.Notifier notifier = database.getMessageSource();

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);

		builder.setTitle(R.string.title_message_builder);

		View view = View.inflate(context, R.layout.dialog_build_message, null);
		TextView exampleView = (TextView) view.findViewById(R.id.text_example);
		TextView nameView = (TextView) view.findViewById(R.id.name);
		EditText prefixView = (EditText) view.findViewById(R.id.prefix);
		EditText suffixView = (EditText) view.findViewById(R.id.suffix);

		// Both fields start from the current saved format.
		prefixView.setText(notifier.getPrefix());
		suffixView.setText(notifier.getSuffix());

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String prefix = prefixView.getText().toString();
				String suffix = suffixView.getText().toString();

				// Rebuilds the preview from both fields on each keystroke; this dialog starts it
				// with "ex-" and a newline, while the summary uses "ex- ".
				exampleView.setText(notifier.appendLine(nameView.getTag() == null, prefix, suffix, new StringBuilder().append("ex-\n")));
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		};
		// One manual call with dummy arguments fills the preview before any typing; the method
		// ignores its arguments.
		textWatcher.onTextChanged(null, 0, 0, 0);
		prefixView.addTextChangedListener(textWatcher);
		suffixView.addTextChangedListener(textWatcher);

		// This is the same R.id.name view as nameView; setText does not change its tag, which is
		// what decides the title flag.
		TextView title = (TextView) view.findViewById(R.id.name);
		title.setText("*Name*");

		title = (TextView) view.findViewById(R.id.content);
		title.setText("*content of the message*");

		builder.setView(view);
		builder.setPositiveButton(R.string.sfc_done, (dialog, which) -> saveMessageFormat(prefixView, suffixView, nameView, notifier, dialog, which));
		builder.setNegativeButton(R.string.sfc_cancel, null);
		// Reset clears the custom format, then refreshes the summary through resetMessageFormat.
		builder.setNeutralButton(R.string.sfc_reset, (dialog, which) -> resetMessageFormat(notifier, dialog, which));
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		onSettingsReady();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (key.equals(getString(R.string.pk_message_vn_customise))) {
			showMessageBuilder();
		} else if (key.equals(getString(R.string.pk_message_device_state))) {
			showDeviceState(key);
		} else if (key.equals(getString(R.string.pk_message_blacklist))) {
			Intent activityIntent = BlackListActivity.createIntent(context, 2);
			startActivity(activityIntent);
		}
		return false;
	}
}
