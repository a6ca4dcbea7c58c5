package com.melranex.shouter.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.util.ResultCallback;
import com.melranex.shouter.service.MigrationReciever;

/**
 * A dialog that cannot be cancelled, starts a settings migration as soon as it is built, and then
 * offers follow-up actions. onCreateDialog wires the views and clicks the yes action itself; that
 * click records the start time, shows progress, disables cancel, calls MigrationReciever.prepare
 * and arms a 20 s timeout. scheduleResult receives the outcome and keeps the progress view up
 * until about 5 s have passed. showResultState then shows the done state along with the uninstall
 * and notification-access actions when they are needed. A package broadcast receiver and onResume
 * hide those actions as the user finishes them, and checkMigrationComplete closes the dialog once
 * none are left.
 */
public class MigrationDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Set by the yes click; scheduleResult measures elapsed time against it.
	 */
	long startTime;
	private ResultCallback<Boolean> resultCallback;
	View doneView;
	View cancelButton;
	TextView notifPermissionView;
	TextView uninstallView;
	View progressContainer;
	private Handler handler = new Handler();
	/**
	 * Set by showResultState, so the 20 s timeout closes the dialog only when no result has
	 * arrived.
	 */
	boolean migrationDone;
	/**
	 * On a package install or removal, it hides the uninstall action, then either opens
	 * notification access settings next or checks whether everything is done.
	 */
	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				uninstallView.setVisibility(View.GONE);
				if (notifPermissionView.getVisibility() == View.VISIBLE) {
					notifPermissionView.performClick();
				} else {
					checkMigrationComplete();
				}
			} catch (Exception ex) {
			}
		}
	};
	/**
	 * When true, onDestroyView switches the notification preference on.
	 */
	boolean notificationWanted;

	/**
	 * isFirstRun reads the same key with default false, so a first run is reported until this is
	 * called with true.
	 */
	public static void setStartupShown(Context context, boolean hide) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("setting_shown_startup", hide).apply();
	}

	private void checkMigrationComplete() {
		// Closes the dialog only when all three hold: notification action hidden, done shown,
		// uninstall hidden.
		if (notifPermissionView.getVisibility() == View.GONE && doneView.getVisibility() == View.VISIBLE && uninstallView.getVisibility() == View.GONE) {
			dismiss();
		}
	}

	private void onMigrationTimeout() {
		try {
			if (!migrationDone) {
				dismiss();
			}
		} catch (Exception ex) {
		}
	}

	private void showResultState(boolean showNotifPermission, boolean showUninstall) {

		migrationDone = true;
		cancelButton.setEnabled(true);
		doneView.setVisibility(View.VISIBLE);
		progressContainer.setVisibility(View.GONE);

		if (showNotifPermission) notifPermissionView.setVisibility(View.VISIBLE);
		if (showUninstall) uninstallView.setVisibility(View.VISIBLE);

		// When both actions are needed, uninstall opens first; the package receiver then opens
		// notification settings after the removal. When neither is needed, the check below closes
		// the dialog at once.
		if (showUninstall) {
			uninstallView.performClick();
		} else
		if (showNotifPermission) {
			notifPermissionView.performClick();
		}

		checkMigrationComplete();
	}

	/**
	 * Static, so it is shared by every instance; true from onCreate until onDestroyView.
	 */
	public static boolean migrationRunning;
	public void setResultCallback(ResultCallback<Boolean> resultCallback) {
		this.resultCallback = resultCallback;
	}

	public static boolean needsMigration(Context context) {
		return false;
	}

	public static boolean isFirstRun(Context context) {
		return !PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("setting_shown_startup", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// resultCallback must be set before onCreate runs. The receiver registered here is
		// unregistered in onDestroyView.
		migrationRunning = true;
		resultCallback.onResult(true);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");

		getActivity().registerReceiver(packageReceiver, filter);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Keeps the progress view up for at least about 5 s. If 2 s have elapsed, the result shows 3 s
	 * later, if 1 s has, 4 s later; after 5 s it shows at once.
	 */
	public void scheduleResult(boolean showNotifPermission, boolean showUninstall) {
		notificationWanted = showNotifPermission;
		Runnable action = () -> showResultState(showNotifPermission, showUninstall);
		if (System.currentTimeMillis() - startTime > 5000) {
			action.run();
		} else {
			handler.postDelayed(action, 5000 - (System.currentTimeMillis() - startTime));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		getArguments();
		Context context = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);

		View view = View.inflate(context, R.layout.dialog_migration, null);

		builder.setTitle("Migrating settings");

		progressContainer = view.findViewById(R.id.container_progress);
		doneView = view.findViewById(R.id.status_done);
		uninstallView = (TextView) view.findViewById(R.id.action_uninstall);
		notifPermissionView = (TextView) view.findViewById(R.id.action_notif_persmission);
		cancelButton = view.findViewById(R.id.action_cancel);

		view.findViewById(R.id.action_yes).setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		uninstallView.setOnClickListener(this);
		notifPermissionView.setOnClickListener(this);

		builder.setView(view);

		// The queried package counts as a mismatch when it is missing or its version code is below
		// 24.
		boolean mismatch = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.melranex.shouter", 0);
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			ImageView appIcon = (ImageView) view.findViewById(R.id.app_from);
			appIcon.setImageDrawable(appInfo.loadIcon(context.getPackageManager()));
			if (packageInfo.versionCode < 24) {
				mismatch = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mismatch = true;
		}

		if (mismatch) {
			dismiss();
		}
		Dialog dialog = builder.create();
		// Back and outside taps are ignored; the dialog closes only through the cancel button,
		// which is enabled after a result, or through an automatic dismiss.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		if (savedInstanceState != null) {
			dismiss();
		}

		// Starts the migration immediately, without waiting for the user to tap yes.
		view.findViewById(R.id.action_yes).performClick();

		return dialog;
	}

	@Override
	public void dismiss() {
		// A ShouterActivity host refreshes its main section before the dialog closes.
		if (getActivity() instanceof ShouterActivity) {
			((ShouterActivity) getActivity()).refreshMainSection();
		}
		super.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from notification settings with access granted hides that action and may
		// close the dialog.
		if (ShouterUtils.isNotificationListenerEnabled(getActivity())) {
			notifPermissionView.setVisibility(View.GONE);
			checkMigrationComplete();
		}
	}

	@Override
	public void onClick(View view) {
		// Only the uninstall and notification cases leave the switch with an intent; every other
		// case returns before startActivity.
		Intent intent = null;
		switch (view.getId()) {
			case R.id.action_cancel:
				dismiss();
				return;
			case R.id.action_yes:
				startTime = System.currentTimeMillis();
				progressContainer.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
				cancelButton.setEnabled(false);
				MigrationReciever.prepare(getActivity());
				handler.postDelayed(() -> onMigrationTimeout(), 20000);
				return;
			case R.id.action_uninstall: {
				intent = ShouterUtils.uninstallIntent("com.melranex.shouter");
			} break;
			case R.id.action_notif_persmission: {
				intent = ShouterUtils.notificationListenerSettingsIntent();
			} break;
			default:
				return;
		}

		startActivity(intent);
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public void onDestroyView() {
		migrationRunning = false;
		resultCallback.onResult(false);
		if (notificationWanted) {
			// commit writes synchronously, so the flag is stored before the view goes away; the
			// lint suppression covers that choice.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean(getString(R.string.pk_enable_notification), true).commit();
		}

		getActivity().unregisterReceiver(packageReceiver);
		super.onDestroyView();
	}

}
