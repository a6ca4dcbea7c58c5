/*
 * Reads and writes the settings for incoming-call shouts, which use stream type 2, and acts as an
 * AppSettings.Notifier that formats the spoken text. appendTo builds the line as prefix, contact
 * name and infix, and appendLine feeds it fixed sample values for a preview. The prefix and suffix
 * are read from preferences and saved to them, and the last detected number is kept under a
 * literal key. hasPermissions checks contacts and then phone state, and if both are granted,
 * notification access decides the result.
 */
package com.melranex.shouter.database;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.melranex.shouter.R;

import java.util.ArrayList;
import java.util.List;

public class CallShoutSource extends BaseShoutSource implements AppSettings.Notifier {

    private List<String> permissions;

    CallShoutSource(AppSettings settings) {
        super(settings, 2);
    }

    /**
     * withPrefix and content are not consulted: the prefix is added whenever it is non-empty, and
     * the content is never appended. Example: ("Call from", "Sam", "is calling") gives "Call from
     * Sam is calling".
     */
    public StringBuilder appendTo(boolean withPrefix, String prefixText, String contactName,
                                  String infixText, String content, StringBuilder str) {
        if (!TextUtils.isEmpty(prefixText)) {
            str.append(prefixText);
            str.append(" ");
        }
        str.append(contactName);
        if (!TextUtils.isEmpty(infixText)) {
            str.append(" ");
            str.append(infixText);
        }
        return str;
    }

    @Override
    public StringBuilder appendLine(boolean withPrefix, String prefixText, String infixText, StringBuilder str) {
        // Preview path: a fixed sample name shows how the saved prefix and infix read together.
        return appendTo(withPrefix, prefixText, "Jack", infixText, ".", str);
    }

    public String getLastNumber() {
        return prefs.getString("pk_call_n_det", null);
    }

    public void setLastNumber(String num) {
        (TextUtils.isEmpty(num) ? prefs.edit().remove("pk_call_n_det") : prefs.edit().putString("pk_call_n_det", num)).apply();
    }

    @Override
    public String getPrefix() {
        try {
            // If the read fails, for example because a value of a different type is stored under
            // the key, getString throws and the default prefix is used.
            return prefs.getString(getResString(R.string.pk_call_prefix), getResString(R.string.default_prefix_callername));
        } catch (Exception e) {
            return getResString(R.string.default_prefix_callername);
        }
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_call), true);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_cn_on_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_cn_on_silent), false);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_call_stream), null);
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public String getSuffix() {
        try {
            String text = prefs.getString(getResString(R.string.pk_call_suffix), null);
            // An unset or empty suffix becomes "" rather than null.
            return TextUtils.isEmpty(text) ? "" : text;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public List<String> getRequiredPermissions() {
        if (permissions == null) {
            // The capacity is only an initial size. The order of the three entries decides which
            // check hasPermissions runs first.
            permissions = new ArrayList<String>(4);
            permissions.add("android.permission.READ_CONTACTS");
            permissions.add("android.permission.READ_PHONE_STATE");
            permissions.add("permission.notification.access");
        }
        return permissions;
    }

    @Override
    public void resetFormat() {
        // After both keys are removed, getPrefix returns its default and getSuffix returns "".
        prefs.edit().remove(getResString(R.string.pk_call_prefix)).remove(getResString(R.string.pk_call_suffix)).apply();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveFormat(boolean convertToText, String prefix, String suffix) {
        // commit() writes synchronously, unlike apply() in resetFormat. convertToText is not
        // stored.
        prefs.edit()
                .putString(getResString(R.string.pk_call_suffix), suffix)
                .putString(getResString(R.string.pk_call_prefix), prefix)
                .commit();
    }

    @Override
    public final boolean isScreenOffOnly() {
        // With this false, canShout skips the screen-on check for calls.
        return false;
    }

    public boolean shouldReadContactName() {
        return prefs.getBoolean(getResString(R.string.pk_call_read_number_if_unk), false);
    }

    public boolean isNumberReadAllowed() {
        return true;
    }

    public int getRepeatCount() {
        try {
            // The default here is "7" when the key is unset. An unparsable value is logged and
            // gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_call_repeat_count), "7"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
