/*
 * Turns battery broadcasts, both system ones and the app's own, into spoken announcements.
 * onReceive hands the work to a thread-pool AsyncTask, which maps the action to an event type. It
 * starts BatteryCheckService when charging begins and level or full reminders are enabled. It
 * builds the message through BatteryShoutSource and passes it to TtsService. Errors in that work
 * are swallowed, and the daily checks run afterwards in every case.
 */
package com.melranex.shouter.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BatteryShoutSource;

@SuppressWarnings("WeakerAccess")
public class BatteryStateReceiver extends BroadcastReceiver {
    /**
     * Packs the text, repeat count and stream into an announcement bundle from ShoutSpeaker and
     * hands it to TtsService.
     */
    private void announce(Context context, String content, int repeat, int extStrm) {
        Bundle announcementContainer = ShoutSpeaker.createBundle("announcement", null);
        announcementContainer.putString("content", content);
        announcementContainer.putInt("repeatCnt", repeat);
        announcementContainer.putInt("extStrm", extStrm);
        TtsService.speak(context, announcementContainer);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        //Run on background and quickly return
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return processBatteryIntent((Void[]) objects);
            }

            protected String processBatteryIntent(Void... voids) {
                try {
                    String action = intent.getAction();
                    BatteryShoutSource config = AppSettings.from(context).getBatterySource();
                    Intent batteryIntent = ShouterUtils.getBatteryIntent(context);
                    BatteryManager batteryManager = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    }

                    // Event types: 1 connected, 2 disconnected, 3 low, 4 level, 5 full reminder
                    int eventType = -1;
                    boolean startService = false;
                    // A connect event counts only if the battery still reads as plugged, so a
                    // stale broadcast neither announces nor starts polling.
                    if (Intent.ACTION_POWER_CONNECTED.equals(action) || "melranex.intent.action.POWER_CONNECTED".equals(action)) {
                        if (ShouterUtils.isPlugged(batteryManager, batteryIntent)) {
                            eventType = 1;
                            startService = true;
                        }
                    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action) || "melranex.intent.action.POWER_DISCONNECTED".equals(action)) {
                        // The stop request goes out first, even if the device reads as plugged
                        // again and no event is announced.
                        BatteryCheckService.requestStop(context);
                        if (!ShouterUtils.isPlugged(batteryManager, batteryIntent)) {
                            eventType = 2;
                        }
                    } else if (Intent.ACTION_BATTERY_LOW.equals(action) || "melranex.intent.action.POWER_LOW".equals(action)) {
                        BatteryCheckService.requestStop(context);
                        eventType = 3;
                    } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                        if (ShouterUtils.isPlugged(batteryManager, batteryIntent)) {
                            eventType = 4;
                            startService = true;
                        } else {
                            eventType = 4;
                        }
                    } else if ("melranex.intent.action.BATTERY_STAT".equals(action)) {
                        // The poll marks full reminders with this extra. Without the extra, the
                        // broadcast is treated as a level change.
                        if (intent.getBooleanExtra("extfllremind", false)) {
                            eventType = 5;
                        } else {
                            eventType = 4;
                        }
                    }

                    // Polling serves only level (4) and full (5) events, so it starts only when
                    // one of them is enabled.
                    if (startService && (config.isEnabledFor(5) || config.isEnabledFor(4))) {
                        BatteryCheckService.start(context);
                    }

                    if (eventType != -1 && config.isEnabledFor(eventType)) {
                        //Need to fire an event
                        int batteryPercent = ShouterUtils.getBatteryPercent(batteryManager, batteryIntent);
                        String message = config.getBatteryMessage(eventType, batteryPercent);

                        // When isStreamEnabled(4) holds, an unplug message is followed by a line
                        // break, "and", and the level message for the same percent.
                        if (eventType == 2 && !TextUtils.isEmpty(message)
                                && config.isStreamEnabled(4)) {
                            message += " \n and " + config.getBatteryMessage(4, batteryPercent);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            announce(context, message, config.getRepeatCount(), config.getStream());
                        }
                    }
                    // Runs whenever the level is above 80 percent, whether or not the level event
                    // was announced.
                    if (eventType == 4 && ShouterUtils.getBatteryPercent(batteryManager, batteryIntent) > 80) {
                        ShouterUtils.showUpdateNotification(context);
                    }
                } catch (Exception ex) {/*swallow*/}

                // This call sits outside the try, so it runs even after a failure above.
                ShouterApplication.from(context).runDailyChecksAsync(false);
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
