/*
 * Builds the location notification settings screen and ties its enable switch to whether the
 * places app is up to date. loadLocationState reads the enable preference and the places-app check
 * on a pool thread, then hands both to a callback on the main thread. applyLocationState uses the
 * places-app result to show or hide an install prompt and to enable the switch. onResume reruns
 * that load, so the screen refreshes each time the user comes back. Turning the switch on is
 * vetoed in onVolumeChanged when the check fails, and the install dialog opens instead.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;

import com.melranex.shouter.R;
import com.melranex.shouter.util.ResultCallback;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BaseShoutSource;
import com.melranex.shouter.database.LocationShoutSource;

public class LocationSettingsFragment extends NotificationPreferenceFragment implements Preference.OnPreferenceClickListener {
	/**
	 * The callback gets a two-element array: index 0 is the enable preference (true when unset),
	 * index 1 is the places-app check. When callback is null the result is dropped.
	 */
	public static void loadLocationState(final Context context, final ResultCallback<boolean[]> callback) {
		new AsyncTask<Void, Void, Void>() {
			public boolean locationEnabled;
			public boolean locationPlacebook;

			@Override
			protected Void doInBackground(Void... voids) {
				// Both reads run on the executor thread; the two fields carry the values over to
				// onPostExecute, which runs on the main thread.
				locationEnabled = AppSettings.from(context).getPrefs().getBoolean(context.getString(R.string.pk_enable_location), true);
				locationPlacebook = AppSettings.from(context).getLocationSource().isPlacesAppUpToDate();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				final boolean[] params = new boolean[]{locationEnabled, locationPlacebook};
				if (callback != null) {
					callback.onResult(params);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		super.onCreatePreferences(bundle, s);

		// The XML has to be inflated before the findPreferenceAt lookups below, because those
		// lookups only find preferences that are already on the screen.
		setPreferencesFromResource(R.xml.location_settings, s);
		setRepeatPreference(R.string.pk_location_repeat_count);

		setStreamPreference(R.string.pk_location_stream);
		findPreferenceAt(R.string.pk_location_device_state).setSummary(getString(R.string.desc_read_T_during_these_device_state, getString(R.string.title_location).toLowerCase()));

		findPreferenceAt(R.string.pk_location_device_state).setOnPreferenceClickListener(this);
		// The listener is assigned in the constructor, so it already exists by the time
		// onCreatePreferences attaches it here.
		findPreferenceAt(R.string.pk_enable_location).setOnPreferenceChangeListener(preferenceChangeListener);
	}

	public LocationSettingsFragment() {
		preferenceChangeListener = (preference, newValue) -> {
			return onVolumeChanged(preference, newValue);
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().setTitle(R.string.title_location);
	}

	protected Preference.OnPreferenceChangeListener preferenceChangeListener;

	@Override
	public void onSettingsReady() {
		// Only index 1 of the loaded array is used; the saved enable value is left to the switch
		// itself.
		loadLocationState(context, loaded -> applyLocationState(loaded));
	}

	private void applyLocationState(boolean[] loaded) {
		final boolean placeBookInstalled = loaded[1];

		// The info row shows only when the places app is missing or outdated, and tapping it opens
		// the install dialog.
		setInfoText(!placeBookInstalled, getString(R.string.placebook_required), preference -> onPlacebookPromptClick(preference));

		findPreferenceAt(R.string.pk_enable_location).setEnabled(placeBookInstalled);
	}

	/**
	 * Only a change that turns the enable switch on is checked; turning it off, or changing any
	 * other key, passes straight through. newValue must be a non-null Boolean, or the unboxing
	 * cast fails. Unlike loadLocationState, this check runs on the main thread.
	 */
	private boolean onVolumeChanged(Preference preference, Object newValue) {
		String key = preference == null ? null : preference.getKey();

		final boolean locationChecked = (boolean) newValue;
		if (key != null && getString(R.string.pk_enable_location).equals(key) && locationChecked) {

			final boolean placebookInstalled = database.getLocationSource().isPlacesAppUpToDate();
			if (!placebookInstalled) {
				showInstallDialog();
				// Returning false rejects the change, so the switch stays off while the install
				// dialog is shown.
				return false;
			}
		}
		return true;
	}

	private void showInstallDialog() {
		new PlacebookInstallDialog().show(getChildFragmentManager(), "pbdf");
	}

	private boolean onPlacebookPromptClick(Preference preference) {
		showInstallDialog();
		return false;
	}

	@Override
	public BaseShoutSource stateSource() {
		return getSource();
	}

	public LocationShoutSource getSource() {
		return database.getLocationSource();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so installing the places app and coming back re-enables the
		// switch.
		onSettingsReady();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		// key must be non-null; only the device-state key does anything, and false leaves the
		// click unconsumed.
		if (key.equals(getString(R.string.pk_location_device_state))) {
			showDeviceState(key);
		}
		return false;
	}
}
