/*
 * Turns phone-state changes into call announcements. Telephony broadcasts (onReceive) and
 * NLService's in-call path both enter through handlePhoneState, which fills in a missing state or
 * number. handleCallState then announces ringing calls and stops speech on answer or hang-up. It
 * announces a missed call when the line goes idle within 30 seconds of ringing. The last ringing
 * number, time and state persist in the default shared preferences between broadcasts, so the idle
 * event can tell what state came before it.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.CallShoutSource;

/***
 *  Call notification
 */
public class PhoneStatReceiver extends BroadcastReceiver {

    /**
     * Maps the integer call state to the matching EXTRA_STATE string. Returns null when there is
     * no telephony service or the value is unknown.
     */
    private static String getCallState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    return TelephonyManager.EXTRA_STATE_IDLE;

                case TelephonyManager.CALL_STATE_RINGING:
                    return TelephonyManager.EXTRA_STATE_RINGING;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return TelephonyManager.EXTRA_STATE_OFFHOOK;
            }
        }

        return null;
    }

    private static void handleCallState(Context context, String number, String state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // A RINGING event without a number is ignored and saves nothing, so the previous state
            // stays recorded.
            if (number != null) {
                announceCall(context, number, "call", -1);
                saveLastCall(prefs, number, System.currentTimeMillis(), state);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            stopTtsService(context);
            // Saving OFFHOOK overwrites RINGING, so a call that was answered is never reported as
            // missed when it later goes idle.
            saveLastCall(prefs, null, 0, state);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            stopTtsService(context);
            String oldState = prefs.getString("lrecstate", null);

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(oldState)) {
                String oldNumber = prefs.getString("lrecnumer", null);
                long oldTime = prefs.getLong("lrectsp", 0);
                long elapsed = System.currentTimeMillis() - oldTime;
                // Example: a call rings at t and goes idle at t+12000 ms, so a missed call is
                // announced with duration 12000. If it goes idle 30000 ms or more after ringing,
                // nothing is announced.
                if (oldNumber != null && oldTime != 0 && elapsed < 30000L) {
                    announceCall(context, oldNumber, "miscall", elapsed);
                }
            }
            saveLastCall(prefs, null, 0, state);
        }
    }

    private static void announceCall(Context context, String number, String action, long duration) {
        Bundle b = ShoutSpeaker.createBundle(action, number);
        // A value of -1 means no duration, and the extra is left out.
        if (duration != -1) b.putLong("duration", duration);
        TtsService.speak(context, b);
    }

    /**
     * Only the daily checks run when the call source cannot shout. A null number falls back to the
     * stored last number, and a non-null one is stored, so later broadcasts that lack a number
     * reuse it. The stored number is cleared once the state reaches IDLE.
     */
    public static void handlePhoneState(Context context, String state, String number, boolean skipChecks) {
        CallShoutSource callSource = AppSettings.from(context).getCallSource();

        if (callSource.canShout()) {
            if (state == null) state = getCallState(context);

            if (state == null) {
                // Anyway, if we could not get the state, just skip.
                return;
            } else {
                if (number == null) number = callSource.getLastNumber();
                else
                    callSource.setLastNumber(number);

                handleCallState(context, number, state);

                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    callSource.setLastNumber(null);
                }
            }
        }

        ShouterApplication.from(context).runDailyChecksAsync(false);
    }

    private static void saveLastCall(SharedPreferences prefs, String number, long ts, String state) {
        SharedPreferences.Editor edt = prefs.edit();
        edt.putString("lrecnumer", number);
        edt.putLong("lrectsp", ts);
        edt.putString("lrecstate", state);
        edt.apply();
    }

    private static void stopTtsService(Context context) {
        Intent tts = new Intent(context, TtsService.class);
        context.stopService(tts);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // The state and number extras may be absent. handlePhoneState then queries the current
        // state and reuses the stored number.
        handlePhoneState(context, state, number, false);
    }

}
