/*
 * Reads and writes the settings for battery-state shouts, which use stream type 5. Each status has
 * its own enable flag and message, stored under a shared key prefix followed by the status number;
 * for example, status 3 uses the keys ending in "3". getBatteryMessage picks the stored text or a
 * default. isStreamEnabled and isEnabledFor gate each status on canShout, a non-empty message and
 * that status's flag. saveSettings and clearSettings write and remove the same set of keys.
 */
package com.melranex.shouter.database;

import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.melranex.shouter.ApiLevelFlags;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;

import java.util.ArrayList;
import java.util.List;

public class BatteryShoutSource extends BaseShoutSource {

    /**
     * Evaluated once, when the class loads, from the SDK level of the running platform.
     */
    public static final boolean isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * 7*24*60*60*1000 = 604,800,000 ms. It is computed in int arithmetic, stays below
     * Integer.MAX_VALUE, and is then widened to long.
     */
    private static long weekMillis = 7 * 24 * 60 * 60 * 1000;
    /**
     * Built on the first call to getRequiredPermissions and reused after that.
     */
    private List<String> permissions;

    BatteryShoutSource(AppSettings settings) {
        super(settings, 5);
    }

    /**
     * Statuses 3 (low) and 5 (full), and 1 and 2 (charger connected and disconnected, matching
     * saveSettings), each read the stored message for prefix+status, with its own default text.
     * Any other status, such as 4, builds a percentage line instead, and only that branch uses
     * percentage.
     */
    public String getBatteryMessage(int status, int percentage) {
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
            return prefs.getString(getResString(R.string.pk_battery_shout_msg_for_) + status, getResString(R.string.default_battery_low));
        else if (status == BatteryManager.BATTERY_STATUS_FULL)
            return prefs.getString(getResString(R.string.pk_battery_shout_msg_for_) + status, getResString(R.string.default_battery_full));
        else if (status == 1)
            return prefs.getString(getResString(R.string.pk_battery_shout_msg_for_) + status, getResString(R.string.default_charger_connected));
        else if (status == 2)
            return prefs.getString(getResString(R.string.pk_battery_shout_msg_for_) + status, getResString(R.string.default_charger_disconnected));
        else {
            String prefix = prefs.getString(getResString(R.string.pk_battery_shout_msg_for_pref), getResString(R.string.default_battery_stat_pref));
            String suffix = prefs.getString(getResString(R.string.pk_battery_shout_msg_for_suff), getResString(R.string.default_battery_stat_suff));
            // Example: prefix "Battery at", percentage 42 and suffix "percent" give "Battery at 42
            // percent". An empty prefix still leaves a leading space.
            return prefix + " " + percentage + " " + suffix;
        }
    }

    public void refresh(boolean enable) {

        if (ApiLevelFlags.isLegacyDevice) {
            return;
        }

        if (!isOreo) {
        }

    }


    /**
     * The key numbers follow getBatteryMessage: 1 connected, 2 disconnected, 3 low, 5 full. Key 4
     * holds only the percentage enable flag, because its text is stored as the prefix and suffix.
     * apply() writes in the background.
     */
    public void saveSettings(boolean connectedEnabled, String connectedMsg, boolean disconnectedEnabled, String disconnectedMsg,
                             boolean lowEnabled, String lowMsg, boolean fullEnabled, String fullMsg, boolean percentageEnabled,
                             String prefix, String suffix) {
        prefs.edit().
                putBoolean(getResString(R.string.pk_battery_shout_en_for_) + "1", connectedEnabled).
                putBoolean(getResString(R.string.pk_battery_shout_en_for_) + "2", disconnectedEnabled).
                putBoolean(getResString(R.string.pk_battery_shout_en_for_) + "3", lowEnabled).
                putBoolean(getResString(R.string.pk_battery_shout_en_for_) + "5", fullEnabled).
                putBoolean(getResString(R.string.pk_battery_shout_en_for_) + "4", percentageEnabled).
                putString(getResString(R.string.pk_battery_shout_msg_for_) + "1", connectedMsg).
                putString(getResString(R.string.pk_battery_shout_msg_for_) + "2", disconnectedMsg).
                putString(getResString(R.string.pk_battery_shout_msg_for_) + "3", lowMsg).
                putString(getResString(R.string.pk_battery_shout_msg_for_) + "5", fullMsg).
                putString(getResString(R.string.pk_battery_shout_msg_for_pref), prefix).
                putString(getResString(R.string.pk_battery_shout_msg_for_suff), suffix).apply();
    }

    @Override
    public final boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_bs_screen_off_only), false);
    }

    /**
     * Combines the base gating with the per-status rules in isStreamEnabled.
     */
    public boolean isEnabledFor(int status) {
        return canShout() && isStreamEnabled(status);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_bs_headphone_only), false);
    }

    public boolean isStreamEnabled(int type) {
        // Status 1 is rejected outright, whatever its stored enable flag says.
        if (type == 1) {
            return false;
        }
        // A full-battery shout is suppressed once more than a week has passed since the
        // application's prompt time.
        if (type == BatteryManager.BATTERY_STATUS_FULL && isInactiveTooLong()) {
            return false;
        }

        // Always true at this point, because type 1 has already returned, so a status with no
        // stored flag counts as enabled.
        boolean defaultVal = type != 1;
        // The percentage only affects the fallback branch, whose text is never empty. The
        // emptiness check therefore matters only for the stored messages of statuses 2, 3 and 5.
        String message = getBatteryMessage(type, 50);
        return !TextUtils.isEmpty(message) &&
                prefs.getBoolean(getResString(R.string.pk_battery_shout_en_for_) + type, defaultVal);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_bs_on_silent), false);
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled() && prefs.getBoolean(getResString(R.string.pk_enable_battery), true);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_battery_stream), null);
        // An unset or empty preference gives -1. A stored value that isn't numeric throws
        // NumberFormatException.
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public List<String> getRequiredPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<String>(2);
            permissions.add("permission.notification.access");
        }
        return permissions;
    }

    /**
     * Compares wall-clock time elapsed since getPromptTime against weekMillis. A prompt time in
     * the future gives a negative difference, so the result is false.
     */
    public boolean isInactiveTooLong() {
        return System.currentTimeMillis() - ShouterApplication.from(context).getPromptTime() > weekMillis;
    }

    public int getRepeatCount() {
        try {
            // The count is stored as a string. A missing key parses the default "0"; an unparsable
            // value is logged and also gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_battery_repeat_count), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes exactly the keys that saveSettings writes, so afterwards the getters fall back to
     * their defaults.
     */
    public void clearSettings() {
        prefs.edit().
                remove(getResString(R.string.pk_battery_shout_en_for_) + "1").
                remove(getResString(R.string.pk_battery_shout_en_for_) + "2").
                remove(getResString(R.string.pk_battery_shout_en_for_) + "3").
                remove(getResString(R.string.pk_battery_shout_en_for_) + "5").
                remove(getResString(R.string.pk_battery_shout_en_for_) + "4").
                remove(getResString(R.string.pk_battery_shout_msg_for_) + "3").
                remove(getResString(R.string.pk_battery_shout_msg_for_) + "5").
                remove(getResString(R.string.pk_battery_shout_msg_for_) + "2").
                remove(getResString(R.string.pk_battery_shout_msg_for_) + "1").
                remove(getResString(R.string.pk_battery_shout_msg_for_pref)).
                remove(getResString(R.string.pk_battery_shout_msg_for_suff)).
                apply();
    }

    public void applyEnabledState() {
        refresh(isEnabled());
    }
}
