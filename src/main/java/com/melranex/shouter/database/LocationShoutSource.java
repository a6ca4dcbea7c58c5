/*
 * Reads the settings for location shouts, which use stream type 6: the per-source screen-off,
 * headphone and silent-mode flags, the stream and the repeat count. It needs no runtime
 * permissions. It counts as enabled only while the global switch, its own switch and a version
 * check on an external package all hold.
 */
package com.melranex.shouter.database;

import android.text.TextUtils;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;

import java.util.List;

public class LocationShoutSource extends BaseShoutSource {

    LocationShoutSource(AppSettings settings) {
        super(settings, 6);
    }

    @Override
    public final boolean isScreenOffOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ls_screen_off_only), false);
    }

    @Override
    public boolean isHeadphoneOnly() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ls_headphone_only), false);
    }

    @Override
    public boolean isAllowedOnSilent() {
        return prefs.getBoolean(getResString(R.string.pk_enable_ls_on_silent), false);
    }

    @Override
    public boolean isEnabled() {
        // The version check runs on every call, so installing or updating that package changes the
        // result without any refresh.
        return config.isEnabled() && isPlacesAppUpToDate() && prefs.getBoolean(getResString(R.string.pk_enable_location), true);
    }

    @Override
    public int getStream() {
        String val = prefs.getString(getResString(R.string.pk_location_stream), null);
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }

    @Override
    public List<String> getRequiredPermissions() {
        // A null list makes hasPermissions return true without checking anything.
        return null;
    }

    public boolean isPlacesAppUpToDate() {
        // Requires a version code strictly above 18, so 18 itself fails.
        return ShouterUtils.getVersionCode(context, "com.melranex.places") > 18;
    }

    public int getRepeatCount() {
        try {
            // A missing key parses the default "0". An unparsable value is logged and gives 0.
            return Integer.parseInt(prefs.getString(getResString(R.string.pk_location_repeat_count), "0"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
