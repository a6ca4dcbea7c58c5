/*
 * Reacts to phone-state broadcasts only when the stored settings report enabled, handing the
 * context and intent to a PhoneStatTask on a new thread. speak and stopTts start or stop
 * TtsService for this package's code.
 */
package com.melranex.shouter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melranex.shouter.database.DatabaseHelper;
import com.melranex.shouter.service.TtsService;

public class PhoneStatReceiver extends BroadcastReceiver {

    /**
     * Static, because the system builds a new receiver for each broadcast and state kept in fields
     * would be lost between calls.
     */
    static boolean enabled = false;
    static String lastNumber = null;

    final void stopTts(final Context c) {
        final Intent intent = new Intent(c, TtsService.class);
        c.stopService(intent);
    }

    /**
     * Does nothing unless the static enabled flag is set. A duration of -1 means no "duration"
     * extra is added, so any other value, including 0, is sent.
     */
    final void speak(final Context c, final String from, final String preferenceKey, final long duration) {
        if (enabled) {
            final Intent intent = TtsService.newSpeakIntent(c, preferenceKey, from);
            if (duration != -1)
                intent.putExtra("duration", duration);
            c.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The settings lookup runs on the calling thread before any background work starts.
        if (new DatabaseHelper(context).getSettings().isEnabled()) {
            PhoneStatTask task = new PhoneStatTask(this, context, intent);
            new Thread(task).start();
        }
    }

}
