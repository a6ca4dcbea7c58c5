/*
 * Checks ShouterUtils' changelog text and formatting, and that its battery helpers read the
 * battery-changed intent when their first argument is null.
 */
package com.melranex.shouter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShouterUtilsTest {
    @Rule
    public final Host.Device device = new Host.Device();

    @Test
    public void changelogHasABoldHeadingAndBulletsPerVersion() {
        Spanned log = (Spanned) ShouterUtils.buildChangelog(Host.app());
        assertEquals("2.4\n - Reminders\n - Time announcements in chosen slots\n\n"
                + "2.3\n - Calls, messages and notifications read aloud\n\n", log.toString());
        // The span found at 0..1 covers the first heading, "2.4".
        StyleSpan first = log.getSpans(0, 1, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, first.getStyle());
    }

    @Test
    public void batteryReadingsFallBackToTheBroadcast() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 4).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        // Level 3 of scale 4 gives 75 percent, and an intent with no extras gives -1.
        assertEquals(75, ShouterUtils.getBatteryPercent(null, battery));
        assertEquals(-1, ShouterUtils.getBatteryPercent(null, new Intent()));
        // As asserted, a wireless plug counts as not plugged for isPlugged, while USB counts as
        // plugged.
        assertFalse(ShouterUtils.isPlugged(null, battery));
        assertTrue(ShouterUtils.isPlugged(null, battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)));
    }
}
