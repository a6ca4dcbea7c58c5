/*
 * Reads the settings for shouts read from other apps' notifications, which use stream type 1, and
 * formats their spoken text. appendTo turns a package name into its visible app label and joins
 * the prefix, the label, a connecting phrase and the quoted title; appendLine previews this with
 * string resources. The read-app-name flag, prefix and suffix are saved and cleared together.
 * countPackages counts rows in the apps table. The only requirement is notification access.
 */
package com.melranex.shouter.database;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.melranex.shouter.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationShoutSource extends BaseShoutSource implements AppSettings.Notifier {

    private List<String> permissions;

    NotificationShoutSource(AppSettings settings) {
        super(settings, 1);
    }

    /**
     * packageName is turned into a label, and title is the quoted text. A package the package
     * manager doesn't know is spoken as its raw name. A null title adds only the prefix and label,
     * leaving a trailing space. Example: "From", "says" and title "Hi" give From <label> says
     * "Hi".
     */
    public StringBuilder appendTo(boolean readAppName, String prefix, String packageName, String messageBody, String title, StringBuilder str) {
        if (!TextUtils.isEmpty(prefix) && readAppName) {
            str.append(prefix);
            str.append(" ");
        }
        String appName;
        try {
            appName = context.getPackageManager().
                    getApplicationInfo(packageName, 0).
                    loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            appName = packageName;
        }
        str.append(appName);
        str.append(" ");
        if (title != null) {

            if (!TextUtils.isEmpty(messageBody)) {
                str.append(messageBody);
                str.append(" ");
            }

            str.append("\"");
            str.append(title);
            str.append("\"");
        }
        return str;
    }

    @Override
    public StringBuilder appendLine(boolean readAppName, String prefix, String messageBody, StringBuilder str) {
        // Preview path that passes string resources as the package and the title.
        return appendTo(readAppName, prefix, getResString(R.string.app_name), messageBody,
                getResString(R.string.rateus_description), str);
    }

    @Override
    public String getPrefix() {
        try {
            return prefs.getString(getResString(R.string.pk_notif_prefix_appname), getResString(R.string.default_prefix_notification));
        } catch (Exception e) {
            return getResString(R.string.default_prefix_notification);
        }

    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_notification), true);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_notif_on_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_notif_on_silent), false);
    }

    @Override
    public boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_notif_screen_off_only), false);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_notif_stream), null);
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public String getSuffix() {
        try {
            String name = prefs.getString(getResString(R.string.pk_notif_suffix_appname), null);
            // Only a missing key triggers the fallback. The fallback picks one phrase when the
            // prefix (stored or default) is empty and the other when it isn't.
            if (name == null) {

                if (TextUtils.isEmpty(getPrefix()))
                    name = getResString(R.string.sfc_says);
                else name = getResString(R.string.sgfc_it_says);

            }
            return name;
        } catch (Exception e) {
            return getResString(R.string.sgfc_it_says);
        }
    }

    @Override
    public List<String> getRequiredPermissions() {
        if (permissions == null) {
            // The capacity is 2 but there is one entry, so hasPermissions comes down to the
            // notification-listener check.
            permissions = new ArrayList<String>(2);
            permissions.add("permission.notification.access");
        }
        return permissions;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void resetFormat() {
        // Also clears the read-app-name flag, so shouldReadAppName falls back to true.
        prefs.edit()
                .remove(getResString(R.string.pk_notif_read_appname))
                .remove(getResString(R.string.pk_notif_suffix_appname))
                .remove(getResString(R.string.pk_notif_prefix_appname))
                .apply();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveFormat(boolean readAppName, String prefix, String suffix) {
        // Uses apply(), which returns before the disk write ends. Unlike the call and message
        // sources, the boolean argument is stored.
        prefs.edit()
                .putBoolean(getResString(R.string.pk_notif_read_appname), readAppName)
                .putString(getResString(R.string.pk_notif_suffix_appname), suffix)
                .putString(getResString(R.string.pk_notif_prefix_appname), prefix)
                .apply();
    }

    public int getRepeatCount() {
        try {
            // A missing key parses the default "0". An unparsable value is logged and gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_notif_repeat_count), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean shouldReadAppName() {
        try {
            // Gives true when the key is unset or the stored value can't be read as a boolean.
            return prefs.getBoolean(getResString(R.string.pk_notif_read_appname), true);
        } catch (Exception e) {
            return true;
        }
    }

    public int countPackages() {
        // Only one column is projected, since only the row count is used. A null cursor counts as
        // 0; a non-null one is closed after counting.
        Cursor appsCursor = context.getContentResolver().query(ShouterContract.Apps.APPS_URI, new String[]{"package"}, null, null, null);
        int count = 0;
        if (appsCursor != null) {
            count = appsCursor.getCount();
            appsCursor.close();
        }
        return count;
    }

}
