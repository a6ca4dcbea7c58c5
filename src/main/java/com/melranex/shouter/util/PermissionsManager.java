/*
 * Tracks which of a requested set of permissions are still missing and drives the steps to obtain
 * them. The constructor records the denied ones, requestPermissions asks the system through the
 * fragment or activity, and onPermissionsResult drops those now granted. The rationale dialog and
 * the toast list what remains. The pseudo-permission "permission.notification.access" is handled
 * apart from runtime permissions: it counts as denied while the notification listener is off, and
 * it is obtained by sending the user to the notification listener settings. Before Android M every
 * real permission counts as granted, so only that pseudo-permission can stay pending.
 */
package com.melranex.shouter.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.ui.ConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {
    private static final String TAG = "PermissionsManager";

    /**
     * True from API 23. Below that, checkPermissionState treats real permissions as granted, and
     * requestPermissions never asks the system.
     */
    public static final boolean runtimePermissionsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    private final FragmentActivity activity;
    private final int requestCode;
    private Fragment fragment;
    private android.support.v4.app.Fragment host;
    /**
     * Permissions still to obtain, in the order they were given, with at most one per label.
     */
    private ArrayList<String> deniedPermissions;
    private Toast toast;
    private ConfirmDialog dialog;

    public PermissionsManager(FragmentActivity activity, Object caller, List<String> permissions, int requestCode) {
        this.activity = activity;

        // A framework fragment goes to fragment, and anything else is cast to a support fragment.
        // A null caller leaves both null, so requests fall back to the activity, while another
        // type throws ClassCastException.
        if (caller instanceof Fragment) {
            this.fragment = (Fragment) caller;

        } else {
            this.host = (android.support.v4.app.Fragment) caller;
        }
        this.requestCode = requestCode;

        deniedPermissions = new ArrayList<>(permissions.size());

        List<CharSequence> permissionLabels = new ArrayList<>(permissions.size());

        for (String permission : permissions) {

            try {
                String permissionLabel = getPermissionLabel(activity, permission);
                boolean isDenied = checkPermissionState(permission) == PackageManager.PERMISSION_DENIED;

                // Example: READ_PHONE_STATE and READ_CALL_LOG share the label "Phone state", so if
                // both are denied only the one listed first is kept and requested.
                if (isDenied && !permissionLabels.contains(permissionLabel)) {
                    /*
                    Permissions sharing a label are added to the pending list only once.
                     */
                    deniedPermissions.add(permission);
                    permissionLabels.add(permissionLabel);
                }
            } catch (Exception e) {
                // A failing check is logged and that permission is left out, so it is never
                // requested.
                Log.e(TAG, "PermissionsManager", e);
            }
        }

        permissionLabels.clear();
    }

    private int checkPermissionState(String permission) {

        int result;
        // The pseudo-permission follows the notification listener state on every API level.
        if ("permission.notification.access".equals(permission)) {
            result = (!ShouterUtils.isNotificationListenerEnabled(activity)) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        } else {
            result = runtimePermissionsSupported ? ActivityCompat.checkSelfPermission(activity, permission) : PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    private CharSequence buildMessage(Context context, String[] permissions) {
        StringBuilder msgBuilder = new StringBuilder();
        int count = permissions.length;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            // Each entry is the bold label, a colon and the description, and the HTML is parsed
            // with Html.fromHtml for styled dialog text.
            msgBuilder.append("<b>")
                    .append(getPermissionLabel(context, permission))
                    .append("</b>")
                    .append(" : ")
                    .append(getPermissionDescription(context, permission));

            // A break goes only between entries, not after the last one.
            if (i < count - 1) {
                msgBuilder.append("<br/>");
            }
        }


        return Html.fromHtml(msgBuilder.toString());
    }

    private void openNotificationSettings(DialogInterface dialog, int which) {
        // The pseudo-permission leaves the pending list as soon as settings open, whether or not
        // the user then enables access.
        deniedPermissions.remove("permission.notification.access");
        activity.startActivity(ShouterUtils.notificationListenerSettingsIntent());
    }

    public String getPermissionLabel(Context context, String permission) {
        String result = null;
        switch (permission) {
            case "permission.notification.access":
                result = "Notification";
                break;
            case Manifest.permission.READ_CONTACTS:
                result = "Contacts";
                break;
            case Manifest.permission.RECEIVE_SMS:
                result = "Read incoming SMS";
                break;
            case Manifest.permission.READ_PHONE_STATE:
            // Three phone permissions share one label, which is what lets the constructor keep
            // only one of them.
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
            case Manifest.permission.READ_CALL_LOG:
                result = "Phone state";
                break;
        }
        return result;
    }

    public void showDeniedToast() {
        StringBuilder builder = new StringBuilder();
        int count = deniedPermissions.size();
        for (int i = 0; i < count; i++) {
            String connector = null;

            // Example: three labels give the first, then ", " before the second, then the
            // R.string._and_ text before the third; two labels get only that text between them,
            // and one label gets none.
            if (count > 2) {
                if (i > 0 && i < count - 1) {
                    connector = ", ";
                    builder.append(connector);
                } else if (i == count - 1 && count > 1) {
                    connector = activity.getString(R.string._and_);
                    builder.append(connector);
                }
            } else if (count > 1 && i == count - 1) {
                connector = activity.getString(R.string._and_);
                builder.append(connector);
            }


            builder.append("<b>")
                    .append(getPermissionLabel(activity, deniedPermissions.get(i)))
                    .append("</b>");
        }
        // Nothing is shown for an empty list, and an earlier toast is cancelled so that toasts do
        // not queue.
        if (builder.length() > 0) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, Html.fromHtml(activity.getString(R.string.permissions_denied, builder.toString())), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Re-checks each returned permission itself instead of reading grantResults, and the request
     * code is not compared. If notification access is still pending afterwards, the settings
     * dialog follows, and it appears only while the listener is really off.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permission : permissions) {
            try {
                if (checkPermissionState(permission) == PackageManager.PERMISSION_GRANTED) {
                    if (deniedPermissions.contains(permission)) {
                        deniedPermissions.remove(permission);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in onRequestPermissionsResult. ", e);
            }
        }
        if (deniedPermissions.contains("permission.notification.access")) {
            showNotificationAccessDialog();
        }


    }

    public void showRationale(ResultCallback onNegative, ResultCallback onPositive) {
        Object[] objects = deniedPermissions.toArray();
        // Arrays.copyOf with String[].class turns the Object array from toArray into the String
        // array buildMessage takes.
        String[] arrayOfDeniedPermissions = Arrays.copyOf(objects, objects.length, String[].class);

        // One dialog is created on first use and reused for later rationales.
        if (dialog == null) {
            dialog = new ConfirmDialog(activity);
        }
        dialog.showConfirm(activity.getString(R.string.sgfc_permissions_required),
                buildMessage(activity, arrayOfDeniedPermissions),
                activity.getString(R.string.sfc_cancel),
                activity.getString(R.string.sac_ok), onPositive, onNegative, true);
    }

    /**
     * Stops at the first denied result, so an empty array counts as all granted.
     */
    public boolean allGranted(int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    public String getPermissionDescription(Context context, String permission) {
        // An unknown permission gets an empty description, whereas getPermissionLabel returns null
        // for it.
        String result = "";
        switch (permission) {
            case "permission.notification.access":
                result = "Due to recent changes in google's policy shouter is unable to access " +
                        "your sms or call information directly. Now Shouter uses data from Notification" +
                        " for detecting and announcing call and sms. So this permission has become " +
                        "important for call, sms, battery and Notification announcement";
                break;
            case Manifest.permission.READ_CONTACTS:
                result = "Required to find name of the contact for caller name and message announcement.";
                break;
            case Manifest.permission.RECEIVE_SMS:
                result = "Required read message announcement";
                break;
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
            case Manifest.permission.READ_CALL_LOG:
                result = "Required to start and stop caller name announcement and also used to stop " +
                        "an ongoing announcement in case of an incoming call";
                break;
        }
        return result;
    }

    /**
     * True once nothing is pending, for example after onPermissionsResult has removed every
     * permission that became granted.
     */
    public boolean isEmpty() {
        return deniedPermissions.size() == 0;
    }


    public boolean shouldShowRationale() {
        for (String permission : deniedPermissions) {
            try {

                // The pseudo-permission is skipped because the system has no rationale for it. The
                // first other permission the system wants explained returns true, and a failing
                // check is logged and skipped.
                if (!"permission.notification.access".equals(permission) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }

            } catch (Exception e) {
                Log.e(TAG, "shouldShowRationale", e);
            }
        }
        return false;
    }

    public void requestPermissions() {
        String[] permissionArray = deniedPermissions.toArray(new String[]{}); /*array of denied permissions*/
        // With nothing pending, no request or dialog is made.
        if (permissionArray.length <= 0) {
            return;
        }
        if (runtimePermissionsSupported) {
            // The framework fragment is tried first, then the support fragment, then the activity,
            // so the result returns to whichever of them made the request.
            if (fragment != null) {
                fragment.requestPermissions(permissionArray, requestCode);
            } else if (host != null) {
                host.requestPermissions(permissionArray, requestCode);
            } else if (activity != null) {
                if (activity instanceof AppCompatActivity) {
                    ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
                } else {
                    activity.requestPermissions(permissionArray, requestCode);
                }
            }
        } else {
            // Before M the pseudo-permission is the only thing that can be pending, so its dialog
            // replaces a system request.
            if (deniedPermissions.contains("permission.notification.access")) {
                showNotificationAccessDialog();
            }
        }
    }

    public boolean showNotificationAccessDialog() {

        // Returns true when the dialog was shown and false when the listener is already enabled,
        // in which case nothing is shown.
        boolean isEnabled = ShouterUtils.isNotificationListenerEnabled(activity);
        if (!isEnabled) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Notification Access (Important) needed");
            builder.setMessage(getPermissionDescription(activity, "permission.notification.access"));
            // Yes opens the settings through openNotificationSettings, which also drops the
            // pseudo-permission from the pending list.
            builder.setPositiveButton(R.string.sfc_yes, (dialog, which) -> openNotificationSettings(dialog, which));
            builder.setNegativeButton(R.string.sfc_cancel, null);
            builder.show();
            return true;
        }

        return false;
    }


}
