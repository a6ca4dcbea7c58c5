/*
 * Keeps a service alive while the device charges. It polls the battery every few minutes and turns
 * level changes into broadcasts that BatteryStateReceiver announces. start launches it, in the
 * foreground on Oreo and later. onCreate registers PowerEventReceiver and posts the first poll.
 * The poll reschedules itself only while plugged in. An unplug, low battery or stop request seen
 * by PowerEventReceiver ends the service, and onDestroy then clears the running flag, unregisters
 * the receiver and cancels pending polls.
 */
package com.melranex.shouter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BatteryShoutSource;
import com.melranex.shouter.ui.ShouterActivity;

public class BatteryCheckService extends Service {
    private final static boolean IS_OREO_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * True from onCreate until onDestroy. sendAction reads it to drop the app's own connect events
     * while polling runs.
     */
    public static boolean running;

    private PowerEventReceiver receiver;
    private Context appContext;
    private BatteryManager batteryManager;
    private Handler handler;

    /**
     * Holds the level from the first poll, or from the last poll that sent a broadcast; -1 means
     * no poll yet. Rises are measured from this value, not from the previous poll.
     */
    private int lastLevel = -1;
    /**
     * Stretches the poll delay while the battery stays full: the delay is 5 minutes times this
     * value, capped at 6 (30 minutes).
     */
    private int repeatMultiplier = 1;

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            Intent batteryIntent = ShouterUtils.getBatteryIntent(appContext);
            boolean isPlugged = ShouterUtils.isPlugged(batteryManager, batteryIntent);
            int batteryPercent = ShouterUtils.getBatteryPercent(batteryManager, batteryIntent);
            boolean bssent = false;
            if (lastLevel != -1) {
                // Example: last level 30, now 55. The rise is 25, which is over 20, and 55 is over
                // 40, so a level broadcast goes out and 55 becomes the new reference.
                if ((batteryPercent - lastLevel) > 20 && batteryPercent > 40) {
                    sendAction(appContext, "melranex.intent.action.BATTERY_STAT");
                    bssent = true;
                }
            }
            // At 100% with no level broadcast in this poll, a full reminder is sent and the
            // multiplier grows, so reminders repeat after 10, 15 and so on, up to 30 minutes. Any
            // other poll resets the multiplier to 1.
            if (!bssent && batteryPercent >= 100) {
                appContext.sendBroadcast(new Intent(appContext, BatteryStateReceiver.class).setAction("melranex.intent.action.BATTERY_STAT").putExtra("extfllremind", true));
                repeatMultiplier++;
                if (repeatMultiplier > 6) {
                    repeatMultiplier = 6;
                }
                bssent = true;
            } else {
                repeatMultiplier = 1;
            }
            if (isPlugged) {
                handler.postDelayed(this, 1000 * 60 * 5 * repeatMultiplier);
            } else {
                stopSelf();
            }
            if (lastLevel == -1 || bssent) {
                lastLevel = batteryPercent;
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, BatteryCheckService.class);
        // A service started with startForegroundService must call startForeground soon after.
        // onCreate does this under the same version check, so the two checks must stay in step.
        if (IS_OREO_OR_LATER) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void sendAction(Context context, String action) {
        if (action == null) {
            return;
        }
        if ("melranex.intent.action.POWER_CONNECTED".equals(action)) {
            // Drops the app's own connected event when the battery is not charging and the service
            // is already running.
            if (!ShouterUtils.isCharging(context) && running) {
                return;
            }
        }
        Intent serviceIntent = new Intent(context, BatteryStateReceiver.class);
        serviceIntent.setAction(action);
        context.sendBroadcast(serviceIntent);
    }

    public static void requestStop(Context context) {
        // Limited to this package. PowerEventReceiver, registered while the service runs, stops
        // the service when it receives this action.
        Intent requestIntent = new Intent("com.bcheck.stop");
        requestIntent.setPackage(context.getPackageName());
        context.sendBroadcast(requestIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        receiver = new PowerEventReceiver();
        appContext = this;
        registerReceiver(receiver, receiver.createFilter());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        }
        handler = new Handler();
        handler.post(pollTask);
        if (IS_OREO_OR_LATER) {
            startForegroundNotification();
        }
    }

    private String createChargingChannel(NotificationManager notManager) {
        String chnId = "charging";
        // The channel is registered with the importance set last, not the one passed to the
        // constructor.
        NotificationChannel notChannel = new NotificationChannel(chnId, "Charging", NotificationManager.IMPORTANCE_HIGH);
        notChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notManager.createNotificationChannel(notChannel);
        return chnId;
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, ShouterActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String chnId = createChargingChannel(notManager);

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, chnId)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentTitle("charging")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory("service");
        Notification notification = noti.build();
        startForeground(32091, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Asks the battery source to reapply its enabled state once polling ends.
        AppSettings.from(appContext).getBatterySource().applyEnabledState();
        try {
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            /*swallow*/
        }
        handler.removeCallbacksAndMessages(null);
    }

    class PowerEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            intentFilter.addAction("com.bcheck.stop");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When this flag is set, the system battery-low and unplug events are forwarded as the
            // app's own actions. The stop action maps to null, which sendAction ignores.
            if (BatteryShoutSource.isOreo) {
                String action = null;
                if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                    action = "melranex.intent.action.POWER_DISCONNECTED";
                } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                    action = "melranex.intent.action.POWER_LOW";
                }
                BatteryCheckService.sendAction(context, action);
                Log.d("BTCKS", "onReceive " + action);
            }
            // Every action in the filter ends the service, whether it was forwarded or not.
            BatteryCheckService.this.stopSelf();
        }
    }
}
