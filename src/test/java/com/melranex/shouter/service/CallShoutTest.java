/*
 * Checks call shouts: a ringing call speaks the contact's name and logs one shout, ringing then
 * idle speaks the missed call once, and a contact marked call_denied is neither spoken nor logged.
 */
package com.melranex.shouter.service;

import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.melranex.shouter.Host;
import com.melranex.shouter.database.ShouterContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallShoutTest {
    @Rule
    public final Host.Device device = new Host.Device();

    private long contactId;

    @Before
    public void setUp() {
        // The contact's number is formatted, while broadcasts carry bare digits; the provider
        // matches on digits only, so they match.
        contactId = Host.addContact("Ada Lovelace", "+1 555 010 2000");
    }

    private void phoneState(String state, String number) {
        // The broadcast carries the state and number, and run(1) lets the receiver handle it and
        // start its work.
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        Host.run(1);
    }

    @Test
    public void ringingCallSpeaksTheContactAndLogsIt() {
        // The TelephonyManager call state is set along with each broadcast so that the two agree.
        Host.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15550102000");

        List<String> spoken = Host.speakStartedShouts();
        assertEquals("Call from Ada Lovelace", spoken.get(0));
        assertEquals(1, Host.shoutLogs());
    }

    @Test
    public void idleSoonAfterRingingSpeaksTheMissedCall() {
        Host.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15550102000");
        Host.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Newer platforms send idle twice; the missed call is read once.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // The missed-call text must be the last one spoken and must appear exactly once, despite
        // the two idle broadcasts.
        List<String> spoken = Host.speakStartedShouts();
        assertEquals("You got a missed call from Ada Lovelace", spoken.get(spoken.size() - 1));
        assertEquals(1, java.util.Collections.frequency(spoken, "You got a missed call from Ada Lovelace"));
    }

    @Test
    public void callDeniedContactIsNotRead() {
        ContentValues row = new ContentValues();
        // The app's own contacts row uses the same _id as the device contact and marks it
        // call_denied, so the ringing call yields no speech and no log row.
        row.put("_id", contactId);
        row.put("call_denied", 1);
        Host.app().getContentResolver().insert(ShouterContract.Contacts.CONTACTS_URI, row);
        Host.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "15550102000");

        assertTrue(Host.speakStartedShouts().isEmpty());
        assertEquals(0, Host.shoutLogs());
    }
}
