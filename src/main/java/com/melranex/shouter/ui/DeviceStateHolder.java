/*
 * Binds five checkbox rows for the device states in which a shout source may speak: screen on,
 * screen off, headset on, headset off and silent mode. Each public constructor loads one source's
 * current flags into the boxes and passes that source's preference keys, and the shared listener
 * writes changes back to the default shared preferences. Screen-off and headset-on are fixed as
 * checked, so only screen-on, headset-off and silent can be edited. The screen and headset flags
 * are stored as "only" restrictions, so their boxes show and store the inverse.
 */
package com.melranex.shouter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.database.BatteryShoutSource;
import com.melranex.shouter.database.CallShoutSource;
import com.melranex.shouter.database.LocationShoutSource;
import com.melranex.shouter.database.MessageShoutSource;
import com.melranex.shouter.database.NotificationShoutSource;
import com.melranex.shouter.database.ReminderShoutSource;
import com.melranex.shouter.database.TimePrefs;

public class DeviceStateHolder implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox headsetOffCheck;
    /**
     * Holds the string resource id of a preference key, not the key itself. onCheckedChanged
     * resolves it with getString on each change.
     */
    private final int headphonePrefRes;
    public final TextView headsetOffText;
    public final View headsetOffRow;
    public final CheckBox headsetOnCheck;
    public final TextView headsetOnText;
    public final View headsetOnRow;
    public final CheckBox screenOffCheck;
    private final int screenOffPrefRes;
    public final TextView screenOffText;
    public final View screenOffRow;
    public final CheckBox screenOnCheck;
    public final TextView screenOnText;
    public final View screenOnRow;
    public final CheckBox silentCheck;
    private final int silentPrefRes;
    public final TextView silentText;
    public final View silentRow;

    /**
     * Every row reuses the same child ids, so each lookup runs inside its row view, not the whole
     * view.
     */
    @SuppressLint({"CutPasteId"})
    private DeviceStateHolder(View view, int screenOffPrefRes, int headphonePrefRes, int silentPrefRes) {
        this.screenOffPrefRes = screenOffPrefRes;
        this.headphonePrefRes = headphonePrefRes;
        this.silentPrefRes = silentPrefRes;
        // The layout must contain all five rows. A missing one makes row null and the next lookup
        // throws.
        View row = view.findViewById(R.id.ds_headset_on);
        headsetOnCheck = row.findViewById(R.id.checkbox);
        headsetOnText = row.findViewById(R.id.text);
        headsetOnRow = row;
        row = view.findViewById(R.id.ds_headset_off);
        headsetOffCheck = row.findViewById(R.id.checkbox);
        headsetOffText = row.findViewById(R.id.text);
        headsetOffRow = row;
        row = view.findViewById(R.id.ds_screen_on);
        screenOnCheck = row.findViewById(R.id.checkbox);
        screenOnText = row.findViewById(R.id.text);
        screenOnRow = row;
        row = view.findViewById(R.id.ds_screen_off);
        screenOffCheck = row.findViewById(R.id.checkbox);
        screenOffText = row.findViewById(R.id.text);
        screenOffRow = row;
        row = view.findViewById(R.id.ds_silent);
        silentCheck = row.findViewById(R.id.checkbox);
        silentText = row.findViewById(R.id.text);
        silentRow = row;
        // The fixed states are shown checked, not clickable and slightly faded.
        screenOffCheck.setChecked(true);
        screenOffCheck.setClickable(false);
        screenOffCheck.setAlpha(0.85f);
        headsetOnCheck.setChecked(true);
        headsetOnCheck.setClickable(false);
        headsetOnCheck.setAlpha(0.85f);
        screenOnText.setText(buildLabel(R.string.sfc_screen, R.string.sfc_on));
        screenOffText.setText(buildLabel(R.string.sfc_screen, R.string.sfc_off));
        headsetOnText.setText(buildLabel(R.string.device_state_headset, R.string.sfc_on));
        headsetOffText.setText(buildLabel(R.string.device_state_headset, R.string.sfc_off));
        silentText.setText(R.string.device_state_silent);
        // Listeners are attached here, before the public constructors set the boxes. A setChecked
        // there that changes a box therefore runs onCheckedChanged and writes that preference:
        // isHeadphoneOnly() false checks headsetOff, which stores false under the headphone key.
        screenOnCheck.setOnCheckedChangeListener(this);
        headsetOffCheck.setOnCheckedChangeListener(this);
        silentCheck.setOnCheckedChangeListener(this);
    }

    public DeviceStateHolder(View view, BatteryShoutSource batteryShoutSource) {
        // Keys are passed in the order screen, headphone, silent, matching the private
        // constructor's parameters.
        this(view, R.string.pk_enable_bs_screen_off_only, R.string.pk_enable_bs_headphone_only, R.string.pk_enable_bs_on_silent);
        // The headset-off box shows the inverse of isHeadphoneOnly(), the screen-on box the inverse
        // of isScreenOffOnly(), and the silent box shows isAllowedOnSilent().
        headsetOffCheck.setChecked(!batteryShoutSource.isHeadphoneOnly());
        screenOnCheck.setChecked(!batteryShoutSource.isScreenOffOnly());
        silentCheck.setChecked(batteryShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, CallShoutSource callShoutSource) {
        // The screen key is 0 here. Both screen rows are hidden and never set, so that key is
        // never looked up for calls.
        this(view, 0, R.string.pk_enable_cn_on_headphone_only, R.string.pk_enable_cn_on_silent);
        headsetOffCheck.setChecked(!callShoutSource.isHeadphoneOnly());
        screenOnRow.setVisibility(View.GONE);
        screenOffRow.setVisibility(View.GONE);
        silentCheck.setChecked(callShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, LocationShoutSource locationShoutSource) {
        this(view, R.string.pk_enable_ls_screen_off_only, R.string.pk_enable_ls_headphone_only, R.string.pk_enable_ls_on_silent);
        headsetOffCheck.setChecked(!locationShoutSource.isHeadphoneOnly());
        screenOnCheck.setChecked(!locationShoutSource.isScreenOffOnly());
        silentCheck.setChecked(locationShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, MessageShoutSource messageShoutSource) {
        this(view, R.string.pk_enable_ms_screen_off_only, R.string.pk_enable_ms_headphone_only, R.string.pk_enable_ms_on_silent);
        headsetOffCheck.setChecked(!messageShoutSource.isHeadphoneOnly());
        screenOnCheck.setChecked(!messageShoutSource.isScreenOffOnly());
        silentCheck.setChecked(messageShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, NotificationShoutSource notificationShoutSource) {
        this(view, R.string.pk_enable_notif_screen_off_only, R.string.pk_enable_notif_on_headphone_only, R.string.pk_enable_notif_on_silent);
        headsetOffCheck.setChecked(!notificationShoutSource.isHeadphoneOnly());
        screenOnCheck.setChecked(!notificationShoutSource.isScreenOffOnly());
        silentCheck.setChecked(notificationShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, ReminderShoutSource reminderShoutSource) {
        this(view, R.string.pk_enable_rs_screen_off_only, R.string.pk_enable_rs_headphone_only, R.string.pk_enable_rs_on_silent);
        headsetOffCheck.setChecked(!reminderShoutSource.isHeadphoneOnly());
        screenOnCheck.setChecked(!reminderShoutSource.isScreenOffOnly());
        silentCheck.setChecked(reminderShoutSource.isAllowedOnSilent());
    }

    public DeviceStateHolder(View view, TimePrefs timePrefs) {
        this(view, R.string.pk_enable_ts_screen_off_only, R.string.pk_enable_ts_headphone_only, R.string.pk_enable_ts_on_silent);
        headsetOffCheck.setChecked(!timePrefs.isHeadphoneOnly());
        screenOnCheck.setChecked(!timePrefs.isScreenOffOnly());
        silentCheck.setChecked(timePrefs.isAllowedOnSilent());
    }

    /**
     * Joins two string resources with a single space, such as the screen label and the on label.
     */
    private String buildLabel(int i, int i2) {
        Context context = headsetOnCheck.getContext();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getString(i));
        stringBuilder.append(" ");
        stringBuilder.append(context.getString(i2));
        return stringBuilder.toString();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Using the application context means the same default preferences are used whichever view
        // the button sits in.
        Context context = compoundButton.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit;
        String key;
        // The screen and headset boxes are stored inverted, as "... only" flags
        if (compoundButton.equals(this.screenOnCheck)) {
            edit = preferences.edit();
            key = context.getString(this.screenOffPrefRes);
            // Unchecking screen-on gives checked false, which is stored as true under the
            // screen-off-only key.
            checked = !checked;
        } else if (compoundButton.equals(this.headsetOffCheck)) {
            edit = preferences.edit();
            key = context.getString(this.headphonePrefRes);
            checked = !checked;
        } else if (!compoundButton.equals(this.silentCheck)) {
            return;
        } else {
            edit = preferences.edit();
            key = context.getString(this.silentPrefRes);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        edit.putBoolean(key, checked).apply();
    }
}
