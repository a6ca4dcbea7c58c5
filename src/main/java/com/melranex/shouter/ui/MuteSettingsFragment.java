/*
 * Mute settings screen: it inflates its preferences and builds the screen-off and screen-on titles
 * from two strings joined by a space. When no accelerometer is detected, it disables the
 * shake-to-mute option and gives it a not-supported summary. Unlike the notification screens, it
 * loads nothing when settings become ready.
 */
package com.melranex.shouter.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.melranex.shouter.R;
import com.melranex.shouter.service.ShakeDetector;

public class MuteSettingsFragment extends BasePreferenceFragment {
	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		setPreferencesFromResource(R.xml.mute_settings, s);

		findPreferenceAt(R.string.pk_master_mute_screen_off).setTitle(getString(R.string.sfc_screen) + " " + getString(R.string.sfc_off));
		findPreferenceAt(R.string.pk_master_mute_screen_on).setTitle(getString(R.string.sfc_screen) + " " + getString(R.string.sfc_on));
		findPreferenceAt(R.string.pk_master_mute_screen_off).setSummary(getString(R.string.desc_mute_screen_off));
		findPreferenceAt(R.string.pk_master_mute_screen_on).setSummary(getString(R.string.desc_mute_screen_on));

		final boolean hasAccel = ShakeDetector.hasAccelerometer(context);
		// Shake muting needs an accelerometer, so without one the option stays visible but cannot
		// be changed.
		findPreferenceAt(R.string.pk_master_mute_shake).setEnabled(hasAccel);
		findPreferenceAt(R.string.pk_master_mute_shake).setSummary(hasAccel ? R.string.desc_shake_to_mute : R.string.desc_feature_not_supported);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		getActivity().setTitle(R.string.title_muting_options);
	}

	@Override
	public void onSettingsReady() {

	}
}
