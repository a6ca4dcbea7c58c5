/*
 * Handles an SMS broadcast by running an SmsTask with this receiver, the context and the intent on
 * a new thread. speak builds an "sms" TtsService intent carrying the sender, content and address.
 */
package com.melranex.shouter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melranex.shouter.service.TtsService;

public class SmsReceiver extends BroadcastReceiver {

    final void speak(final Context c, final String from, final String content, final String address) {
        // A null sender becomes an empty string, but content and address go into the extras
        // unchanged, even when null.
        final Intent intent = TtsService.newSpeakIntent(c, "sms", from == null ? "" : from);
        intent.putExtra("content", content);
        intent.putExtra("address", address);
        c.startService(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        SmsTask task = new SmsTask(this, context, intent);
        new Thread(task).start();
    }

}
