/*
 * Robolectric tests of the broadcast entry points: place alerts sent to ShoutReciever, boot
 * rescheduling of the time and reminder alarms, and the request/result broadcast that exports
 * settings and tables. The alerts and the boot broadcast are delivered by sendBroadcast followed
 * by Host.run(1), and the outcome is read back through Host or the shadow AlarmManager. The export
 * test waits with Host.await for a receiver it registers itself.
 */
package com.melranex.shouter.service;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melranex.shouter.Host;
import com.melranex.shouter.database.ShouterContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public final Host.Device device = new Host.Device();


    @Before
    public void setUp() {
        Host.run(1);
    }

    /**
     * The intent is explicit: pnsrc names the package the alert claims to come from, and t is the
     * text to speak.
     */
    private static Intent placeAlert(String source, String text) {
        return new Intent().setComponent(new ComponentName(Host.app(), ShoutReciever.class))
                .putExtra("pnsrc", source).putExtra("t", text);
    }

    @Test
    public void placeAlertFromThePlacesAppIsSpoken() {
        // The places app is not installed yet, so this alert must produce no speech.
        Host.app().sendBroadcast(placeAlert("com.melranex.places", "You reached home"));
        Host.run(1);
        assertTrue(Host.speakStartedShouts().isEmpty());

        Host.installApp("com.melranex.places", "Places", 19);
        // Once the places app is installed, only the alert whose source is that package is spoken;
        // the one naming com.melranex.other is dropped.
        Host.app().sendBroadcast(placeAlert("com.melranex.other", "Not me"));
        Host.app().sendBroadcast(placeAlert("com.melranex.places", "You reached home"));
        Host.run(1);
        assertEquals(Collections.singletonList("You reached home"), Host.speakStartedShouts());
    }

    @Test
    public void bootReschedulesTheTimeAndReminderAlarms() {
        AlarmManager manager = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled first, so any time or reminder alarm that exists afterwards can
        // only have been set by the boot broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        assertTrue(shadowOf(manager).getScheduledAlarms().isEmpty());

        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.run(1);

        // Firing both alarms after boot is the check that boot set them again; the test makes no
        // other assertion.
        Host.fireAlarm("time", null);
        Host.fireAlarm("vrem", null);
    }

    @Test
    public void migrationRequestIsAnsweredWithSettingsAndTables() {
        ContentValues app = new ContentValues();
        app.put("package", "com.example.mail");
        app.put("shout", 1);
        Host.app().getContentResolver().insert(ShouterContract.Apps.APPS_URI, app);

        // A one-element array lets the anonymous receiver hand the intent back, because a captured
        // local must be effectively final.
        Intent[] answer = new Intent[1];
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        }, new IntentFilter("android.melranex.shouter.result"));
        Host.app().sendBroadcast(new Intent("android.melranex.shouter.request"));
        Host.await(() -> answer[0] != null);
        Intent result = answer[0];

        // The Apps row inserted above comes back as one JSON string with keys a and b, holding its
        // package and shout value; both sides are copied to lists so that equals compares their
        // contents.
        assertEquals(new ArrayList<>(Collections.singleton("{\"a\":\"com.example.mail\",\"b\":1}")),
                new ArrayList<>((java.util.Set<?>) result.getSerializableExtra("db_apps")));
        // db_vrems holds one entry even though this test inserted no reminder.
        assertEquals(1, ((java.util.Set<?>) result.getSerializableExtra("db_vrems")).size());
        Map<?, ?> prefs = (Map<?, ?>) result.getSerializableExtra("prefs");
        // The exported prefs map includes isDefRemAdded and leaves out kdoiy.
        assertTrue(prefs.containsKey("isDefRemAdded"));
        assertFalse(prefs.containsKey("kdoiy"));
    }
}
