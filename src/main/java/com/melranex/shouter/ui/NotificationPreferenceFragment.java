/*
 * Base for notification-type settings screens that read their state from a BaseShoutSource. When
 * preferences are created, it builds a PermissionsManager if the source lists required
 * permissions. It also points the activity's volume keys at the source's stream and shows a toast
 * when that stream is at or below a third of its maximum. On each resume it requests missing
 * permissions and then calls resetPreferences. Grant results carrying this fragment's request code
 * lead to onSettingsReady. Changing the stream list re-applies the volume stream after a short
 * delay, and setInfoText adds or removes one hint row at the top.
 */
package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.util.PermissionsManager;

import java.util.List;

public abstract class NotificationPreferenceFragment extends BasePreferenceFragment {

	private PermissionsManager permissions = null;
	/**
	 * Passed to the manager and matched in onRequestPermissionsResult to pick out this fragment's
	 * own requests.
	 */
	private int requestCode = 45;

	private Preference volumeHint;

	public abstract BaseShoutSource stateSource();

	//region Helpers

	private void onGranted(Object none) {
		permissions.showDeniedToast();
	}

	private boolean onVolumeChanged(Preference preference, Object stream) {
		Handler handler = ShouterApplication.from(context).getHandler();
		// The change listener runs before the new value is stored. Returning true lets it be
		// stored, and the 100 ms delay runs applyVolume after the change has been accepted.
		handler.postDelayed(() -> applyVolume(), 100);
		return true;
	}

	private int applyVolumeStream() {
		// -1 is the stored Default choice from setStreamPreference and falls back to the music
		// stream. The result also steers the hardware volume keys.
		int stream = stateSource().getStream();
		if(stream == -1) {
			stream = AudioManager.STREAM_MUSIC;
		}
		getActivity().setVolumeControlStream(stream);
		return stream;
	}

	private void applyVolume() {
		applyVolumeStream();
	}

	private void onDenied(Object none) {
		permissions.requestPermissions();
	}

	//endregion

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// No manager exists when the source lists no permissions; results are ignored then.
		if(this.permissions == null) {
			return;
		}

		// The manager sees every result first. Only this fragment's code then leads to
		// onSettingsReady on a full grant, or to the denied toast otherwise.
		this.permissions.onPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == this.requestCode) {

			if(this.permissions.allGranted(grantResults)) {
				onPermissionsGranted();
			}

			if(!this.permissions.allGranted(grantResults)) {
				this.permissions.showDeniedToast();
			}
		}
	}

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, String rootKey) {
		//Checks to see if permissions were included
		List<String> requiredPermissions = stateSource().getRequiredPermissions();
		if(requiredPermissions != null && requiredPermissions.size() > 0) {
			this.permissions = new PermissionsManager(getActivity(), this, requiredPermissions, requestCode);
		}

		int stream = applyVolumeStream();

		//Get volume level; if at most a third of the maximum, display a message
		AudioManager audio = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		int streamLevel = audio.getStreamVolume(stream);
		// Integer division: with a maximum of 15 the toast shows at level 5 or below; with a
		// maximum of 7, at 2 or below.
		if(streamLevel <= audio.getStreamMaxVolume(stream) / 3) {
			Toast.makeText(context, "Volume is low", Toast.LENGTH_LONG).show();
		}
	}

	public void setInfoText(boolean condition, String content,
		Preference.OnPreferenceClickListener listener) {

		PreferenceScreen topScreen = getPreferenceScreen();

		// When condition is false, the hint row is removed and dropped. When true, the row is
		// created once with order -1 so it sits ahead of the other rows. It is then removed and
		// re-added with the new title and click listener.
		if(!condition) {
			if(volumeHint != null) {
				topScreen.removePreference(volumeHint);
				volumeHint = null;
			}
		} else {
			if(volumeHint == null) {
				volumeHint = new Preference(context);
				volumeHint.setOrder(-1);
			}
			topScreen.removePreference(volumeHint);

			//Configure preference
			volumeHint.setTitle(content);
			volumeHint.setLayoutResource(R.layout.layout_preference_text);
			volumeHint.setOnPreferenceClickListener(listener);
			topScreen.addPreference(volumeHint);
		}
	}

	protected void checkPermissions() {
		// Nothing happens once the source reports the permissions handled, or when no manager
		// exists. Otherwise, if the platform asks for a rationale, one is shown first; its first
		// callback requests the permissions and its second shows the denied toast.
		if(!isPermissionHandled() && permissions != null) {
			//Request app opt-in
			if(permissions.shouldShowRationale()) {
				permissions.showRationale((none) -> onDenied(none), (none) -> onGranted(none));
			} else {
				permissions.requestPermissions();
			}
		}
	}

	protected boolean isPermissionHandled() {
		return stateSource().isAllowedFor(permissions);
	}

	/**
	 * Called on each resume; sections override it to reload their summaries.
	 */
	public void resetPreferences() {
	}

	protected void onPermissionsGranted() {
		onSettingsReady();
	}

	protected void requestPermissions() {
		// Needs a manager, which exists only when the source lists required permissions.
		permissions.showNotificationAccessDialog();
	}

	protected void showDeviceState(String prefKey) {
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this.context, R.style.SimpleDialogTheme).setTitle(findPreference(prefKey).getTitle());
		DeviceStateHolder holder = null;
		View view = View.inflate(this.context, R.layout.dialog_device_state, null);

		// Each device-state key maps to its own settings source. Any other key leaves the holder
		// null, and the dialog still opens.
		if(prefKey.equals(getString(R.string.pk_call_device_state))) {
			holder = new DeviceStateHolder(view, database.getCallSource());
		} else if(prefKey.equals(getString(R.string.pk_message_device_state))) {
			holder = new DeviceStateHolder(view, database.getMessageSource());
		} else if(prefKey.equals(getString(R.string.pk_notif_device_state))) {
			holder = new DeviceStateHolder(view, database.getNotificationSource());
		} else if(prefKey.equals(getString(R.string.pk_time_device_state))) {
			holder = new DeviceStateHolder(view, database.getTimePrefs());
		} else if(prefKey.equals(getString(R.string.pk_battery_device_state))) {
			holder = new DeviceStateHolder(view, database.getBatterySource());
		} else if(prefKey.equals(getString(R.string.pk_location_device_state))) {
			holder = new DeviceStateHolder(view, database.getLocationSource());
		} else if(prefKey.equals(getString(R.string.pk_reminder_device_state))) {
			holder = new DeviceStateHolder(view, database.getReminderSource());
		}

		// The holder is kept as the view's tag, so it stays tied to the dialog's view.
		view.setTag(holder);
		builder.setView(view);
		builder.setCancelable(true);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override public void onResume() {
		super.onResume();
		// Runs on every resume, so permissions not yet handled are requested again each time the
		// screen returns.
		checkPermissions();
		resetPreferences();
	}

	//region Helpers

	protected void setRepeatPreference(int key) {
		String[] repeatValues =
			new String[] { getString(R.string.repeat_zero), getString(R.string.repeat_one),
				getString(R.string.repeat_two) };
		// The stored values are the indexes 0 to 2 as text; index 0 is the default when nothing is
		// stored.
		String[] valueValues = new String[] { "0", "1", "2" };
		setListEntries(key, repeatValues, valueValues, 0);
	}

	protected void setStreamPreference(int key) {

		Preference preference = findPreferenceAt(key);
		preference.setOnPreferenceChangeListener((p, s) -> onVolumeChanged(p, s));

		String[] streamValue =
			new String[] { getString(R.string.sfc_default), getString(R.string.stream_music),
				getString(R.string.stream_ringtone), getString(R.string.stream_alarm),
				getString(R.string.sfc_notification) };
		// "-1" stores the Default entry, which applyVolumeStream turns into the music stream. The
		// other entries store the platform stream constants as text.
		String[] valueValues =
			new String[] { "-1", String.valueOf(AudioManager.STREAM_MUSIC),
				String.valueOf(AudioManager.STREAM_RING),
				String.valueOf(AudioManager.STREAM_ALARM),
				String.valueOf(AudioManager.STREAM_NOTIFICATION) };
		setListEntries(key, streamValue, valueValues, 0);
	}

	//endregion
}
