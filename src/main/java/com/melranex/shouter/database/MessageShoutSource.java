/*
 * Reads the settings for incoming-message shouts, which use stream type 3, and formats their
 * spoken text. appendTo joins the prefix, the sender, a connecting phrase and the message body
 * capped at 150 characters; appendLine runs it on fixed sample values for a preview. The prefix
 * and suffix come from preferences, and the default suffix depends on whether the prefix is empty.
 * saveFormat and resetFormat write and clear both with commit(). getDefaultSmsPackage finds the
 * default SMS app on any platform level.
 */
package com.melranex.shouter.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.melranex.shouter.R;

import java.util.ArrayList;
import java.util.List;

public class MessageShoutSource extends BaseShoutSource implements AppSettings.Notifier {

    private List<String> permissions;

    MessageShoutSource(AppSettings settings) {
        super(settings, 3);
    }

    public StringBuilder appendTo(boolean withPrefix, String prefixText, String contactName,
                                  String message, String content, StringBuilder str) {
        // The prefix is spoken only when withPrefix is set and the connecting phrase is non-empty.
        // A null content drops both the phrase and the body, leaving at most the prefix and the
        // sender.
        if (!TextUtils.isEmpty(message) && withPrefix) {
            str.append(prefixText);
            str.append(" ");
        }
        if (!TextUtils.isEmpty(contactName)) {
            str.append(contactName);
            str.append(" ");
        }

        if (content != null) {

            if (!TextUtils.isEmpty(message)) {
                str.append(message);
                str.append(" ");
            }

            // A body of 151 characters or more is cut to its first 150; one of exactly 150 is kept
            // whole. Example: a 200-character body contributes characters 0 to 149.
            if (content.length() >= 151)
                str.append(content.substring(0, 150));
            else
                str.append(content);
        }


        return str;

    }

    @Override
    public StringBuilder appendLine(boolean withPrefix, String prefixText, String message, StringBuilder str) {
        // Preview path with a fixed sample sender and body.
        return appendTo(withPrefix, prefixText, "Jack", message, "\"Hello, How are you?\"", str);
    }

    @Override
    public String getPrefix() {
        try {
            return prefs.getString(getResString(R.string.pk_message_prefix_name), getResString(R.string.default_prefix_message));
        } catch (Exception e) {
            return getResString(R.string.default_prefix_message);
        }
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_message), true);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ms_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ms_on_silent), false);
    }

    @Override
    public boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ms_screen_off_only), false);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_message_stream), null);
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public String getSuffix() {
        try {
            String name = prefs.getString(getResString(R.string.pk_message_suffix_name), null);
            // Only a missing key triggers the fallback; a stored empty string is returned as it
            // is. The fallback picks one phrase when the prefix (stored or default) is empty and
            // the other when it isn't.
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
            // The phone-state and contacts checks run before notification access, which then
            // decides the result.
            permissions = new ArrayList<String>(2);
            permissions.add("android.permission.READ_PHONE_STATE");
            permissions.add("android.permission.READ_CONTACTS");
            permissions.add("permission.notification.access");
        }
        return permissions;
    }

    public boolean shouldReadContent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ms_read_content), false);
    }

    public boolean shouldReadContentIfKnown() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ms_rc_onlyifknown), false);
    }

    public boolean isAlwaysAllowed() {
        return true;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void resetFormat() {
        // commit() makes the removal visible to the next getPrefix and getSuffix calls.
        prefs.edit().remove(getResString(R.string.pk_message_suffix_name)).remove(getResString(R.string.pk_message_prefix_name)).commit();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveFormat(boolean convertToText, String prefix, String suffix) {
        // commit() blocks until the write finishes. convertToText is not stored.
        prefs.edit()
                .putString(getResString(R.string.pk_message_suffix_name), suffix)
                .putString(getResString(R.string.pk_message_prefix_name), prefix)
                .commit();
    }

    public boolean shouldReadNumberIfUnknown() {
        return prefs.getBoolean(getResString(R.string.pk_ms_read_number_if_unk), false);
    }

    public static String getDefaultSmsPackage(Context context) {
        // From KitKat the platform API answers directly. Earlier, the first activity that can view
        // the SMS/MMS directory type is used, and null is returned when none resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.getDefaultSmsPackage(context);
        }
        String defaultApplication = null;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("vnd.android-dir/mms-sms");
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resInfos != null && !resInfos.isEmpty())
            defaultApplication = resInfos.get(0).activityInfo.packageName;
        return defaultApplication;
    }

    public int getRepeatCount() {
        try {
            // A missing key parses the default "0". An unparsable value is logged and gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_message_repeat_count), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
