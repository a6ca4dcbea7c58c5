/*
 * Handles an alarm broadcast by starting an AlarmTask on a new thread, giving it this receiver and
 * the context, so onReceive returns at once.
 */
package com.melranex.shouter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new AlarmTask(this, context)).start();
    }

    public void onAlarm(Context context) {
    }

}
