/*
 * Receives announcement broadcasts from a sibling package and speaks them. The "pnsrc" extra names
 * the sender, and only one exact package is acted on. It is acted on only when the location source
 * allows shouting; the "t" text is then spoken with the configured repeat count. The work runs on
 * the AsyncTask thread pool because it reads the database.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.LocationShoutSource;

/***
 * Broadcast receiver for information from our other apps
 */

public class ShoutReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String source = intent.getStringExtra("pnsrc");
        // This is a quick rejection before any background work. The exact package comparison
        // happens later.
        if (TextUtils.isEmpty(source) || !source.contains("com.melranex.")) return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    LocationShoutSource locationSource = ShouterApplication.from(context).getDatabase().getLocationSource();

                    if (locationSource.canShout() && source.equals("com.melranex.places")) {
                        // Throws when the sending app is not installed.
                        context.getPackageManager().getApplicationInfo(source, 0);

                        String shout = intent.getStringExtra("t");
                        Bundle b = ShoutSpeaker.createBundle("announcement", null);
                        // A missing "t" extra leaves the content null.
                        b.putString("content", shout);
                        b.putInt("repeatCnt", locationSource.getRepeatCount());
                        TtsService.speak(context, b);
                    }
                } catch (Exception e) {
                    // A missing package or a database failure is only logged, and nothing is
                    // spoken.
                    e.printStackTrace();
                }
                
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
