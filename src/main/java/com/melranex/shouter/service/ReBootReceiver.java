/*
 * When the reboot broadcast arrives, the application's daily checks are scheduled on the shared
 * AsyncTask thread pool rather than run inside onReceive on the main thread.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melranex.shouter.ShouterApplication;

/***
 * Event happens based on the reboot
 */
public class ReBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ShouterApplication.from(context).runDailyChecksAsync(false);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
