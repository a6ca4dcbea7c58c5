/*
 * Shared base for the settings screens. It records the host activity and the settings store before
 * the preference tree is built. It offers helpers for list entries, icon-decorated labels, key
 * lookup by string resource, and the changelog, share and feedback dialogs. On each resume, every
 * leaf preference found by the recursive collectPreferences walk has its icon space removed.
 */
package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ShouterContract;

import java.util.ArrayList;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

	/**
	 * Button text size in pixels, read once per process in onCreate and shared by all instances;
	 * buildLabel scales it for icons.
	 */
	private static float iconSize;
	protected Context context;
	protected AppSettings database;

	//region Public interface

	public abstract void onSettingsReady();

	//endregion

	protected static CharSequence buildLabel(Context context, int labelRes,
		int iconRes) {
		//Setup with icon
		SpannableStringBuilder labelBuilder = new SpannableStringBuilder();
		labelBuilder.append(context.getString(labelRes));

		if(iconRes != 0) {
			// Three spaces are appended and the image span covers the middle one, leaving a space
			// on each side of the icon. For "Call" the text becomes 7 characters and the span runs
			// from 5 to 6.
			labelBuilder.append("   ");
			Drawable icon = context.getResources().getDrawable(iconRes);

			// The icon is a square 25% larger than button text: a 40 px text size gives 50 px.
			// Before any onCreate has run, iconSize is 0 and so is the icon.
			int size = (int) (iconSize * 1.25);
			icon.setBounds(0, 0, size, size);
			int position = labelBuilder.length();
			ImageSpan imageSpan = new ImageSpan(icon);
			labelBuilder.setSpan(imageSpan, position - 2, position - 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return labelBuilder;
	}

	// region private static methods
	private static void dismissDialog(DialogInterface dialog, int button) {
		dialog.dismiss();
	}

	//endregion

	protected final ArrayList<Preference> collectPreferences(final Preference current,
		final ArrayList<Preference> output) {

		// Categories and screens are descended into but not added themselves. Every other
		// preference, including other group types, is added as a leaf to the one output list
		// passed through the recursion.
		if(current instanceof PreferenceCategory || current instanceof PreferenceScreen) {
			PreferenceGroup group = (PreferenceGroup) current;
			int prefCount = group.getPreferenceCount();
			for(int i = 0; i < prefCount; i++) {
				Preference inner = group.getPreference(i);
				collectPreferences(inner, output);
			}
		} else {
			output.add(current);
		}
		return output;
	}

	protected void setListEntries(int key, String[] entries, String[] values, int defIndex) {
		ListPreference preference = (ListPreference) findPreferenceAt(key);
		preference.setEntries(entries);
		preference.setEntryValues(values);
		// The default index is applied only when no value is stored yet. Passing -1 means no
		// default.
		if(preference.getValue() == null && defIndex != -1) {
			preference.setValueIndex(defIndex);
		}
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		// context and database are set before super.onCreate because that call builds the
		// preferences, and subclass builders read these fields.
		context = getActivity();
		database = AppSettings.from(context);

		if(iconSize == 0) {
			iconSize = (new Button(context)).getTextSize();
		}
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	protected boolean showChangelog(boolean skipCheck) {

		// The flag key includes the installed version code, so the changelog shows once per
		// version code unless skipCheck forces it. The flag is cleared before the dialog opens.
		String prefKey = "pk_whtnews" + ShouterUtils.getVersionCode(context,
			context.getPackageName());
		SharedPreferences prefs = database.getPrefs();
		boolean showChangelog = skipCheck || prefs.getBoolean(prefKey, true);

		if(!showChangelog) {
			return false;
		} else {
			prefs.edit().putBoolean(prefKey, false).apply();

			View root = View.inflate(context, R.layout.dialog_changelog, null);
			TextView view = (TextView) root.findViewById(R.id.text);
			CharSequence content = ShouterUtils.buildChangelog(context);
			view.setText(content);
			AlertDialog.Builder builder =
				new AlertDialog.Builder(context, R.style.SimpleDialogTheme).setView(root).setNeutralButton(R.string.sfc_done,
					(dialog, which) -> dismissDialog(dialog, which)).setTitle(R.string.sfc_changelog);

			Dialog dialog = builder.create();
			dialog.show();

			// Silent hours are rescheduled in the background whenever the changelog is shown.
			AsyncTask task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					ShouterContract.SilentHours.rescheduleSilentHours(context);
					return null;
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return true;
		}
	}

	protected void shareApp() {
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		StringBuilder shareMessage = new StringBuilder();
		shareMessage.append("Hey check out my app at: ");
		shareMessage.append("https://play.google.com/store/apps/details?id=");
		// The shared text is a store link built from this app's package name.
		shareMessage.append(getActivity().getPackageName());
		share.putExtra(Intent.EXTRA_TEXT, shareMessage.toString());
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(share);
	}

	protected void showFeedback() {
		RatingDialogFragment fragment = new RatingDialogFragment();
		fragment.show(getChildFragmentManager(), "rdf");
	}

	protected CharSequence getLabel(int labelRes, int iconRes) {
		return buildLabel(context, labelRes, iconRes);
	}

	protected ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	protected Preference findPreferenceAt(int key) {
		// Keys are string resources, so each lookup first turns the id into its text.
		return super.findPreference(context.getString(key));
	}

	@Override public void onResume() {
		super.onResume();
		// Any failure while walking the tree is swallowed, so resume still completes.
		try {
			for(Preference preference : collectPreferences(getPreferenceScreen(), new ArrayList<>())) {
				preference.setIconSpaceReserved(false);
			}
		} catch(Exception e) {
			// Ignored
		}
	}
}
