/*
 * Checks battery shouts end to end: a charger disconnect and a full battery lead to speech through
 * TtsService, and the battery messages dialog saves custom texts and resets them to their
 * defaults.
 */
package com.melranex.shouter.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BatteryShoutSource;
import com.melranex.shouter.ui.ShouterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatteryShoutTest {
    @Rule
    public final Host.Device device = new Host.Device();


    @Test
    public void unpluggingAnnouncesTheChargerAndThePercentage() {
        // Sets 57 percent and unplugged before the disconnect broadcast, so the spoken text
        // carries that percentage; run(1) lets the receiver start the speaking service.
        Host.setBattery(57, 0);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.run(1);

        assertEquals(Collections.singletonList("Charger disconnected \n and Battery is at 57 percent"),
                Host.speakStartedShouts());
    }

    @Test
    public void fullBatteryWhileChargingIsAnnounced() {
        Host.setBattery(100, BatteryManager.BATTERY_PLUGGED_AC);
        // Creating BatteryCheckService directly makes it read the full, charging state set just
        // before.
        Robolectric.buildService(BatteryCheckService.class).create();
        Host.run(1);

        assertEquals(Collections.singletonList("Battery is full, please unplug the charger"),
                Host.speakStartedShouts());
    }

    @Test
    public void messagesDialogSavesAndResetsTheTexts() {
        ShouterActivity activity = Robolectric.buildActivity(ShouterActivity.class).setup().get();
        // Opens the battery section, whose fragment is then found by the same key used as its tag.
        activity.showSection(activity.getString(R.string.pk_battery));
        Host.run(1);
        BatteryShoutSource source = AppSettings.from(activity).getBatterySource();

        AlertDialog dialog = openMessagesDialog(activity);
        ((EditText) dialog.findViewById(R.id.edt_power_disconnected)).setText("Unplugged");
        // Clicking the battery-low check box turns stream 3 off, and the positive button saves
        // both changes.
        dialog.findViewById(R.id.ctv_battery_low).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1);
        // The message read back with (2, 0) is the disconnect text.
        assertEquals("Unplugged", source.getBatteryMessage(2, 0));
        assertFalse(source.isStreamEnabled(3));

        // The neutral button restores the default disconnect text and turns stream 3 back on.
        openMessagesDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.run(1);
        assertEquals("Charger disconnected", source.getBatteryMessage(2, 0));
        assertTrue(source.isStreamEnabled(3));
    }

    private static AlertDialog openMessagesDialog(ShouterActivity activity) {
        android.support.v7.preference.PreferenceFragmentCompat section = (android.support.v7.preference.PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.pk_battery));
        // Clicking the customise preference shows the dialog, and one second of looper time lets
        // it appear before it is taken as the latest dialog.
        section.findPreference(activity.getString(R.string.pk_battery_vn_customise)).performClick();
        Host.run(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
