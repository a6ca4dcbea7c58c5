/*
 * Runs speech requests as a started service. speak() packs a Bundle into an intent under
 * "jobExtra" and starts the service, using a foreground start on O and later. onCreate builds one
 * ShoutSpeaker whose completion callback stops the service. Each onStartCommand passes its bundle
 * to that same speaker. On O and later, onCreate also posts the foreground notification on the
 * "shout" channel that startForegroundService requires.
 */
package com.melranex.shouter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melranex.shouter.R;
import com.melranex.shouter.ui.ShouterActivity;

/***
 * Service that speaks the shout requests.
 */
public class TtsService extends Service {

    ShoutSpeaker speaker;

    public static Intent createIntent(Context context, Bundle b) {
        Intent serviceIntent = new Intent(context, TtsService.class);
        serviceIntent.putExtra("jobExtra", b);
        return serviceIntent;
    }

    private String createChannel(NotificationManager notificationManager) {
        // The channel is constructed with high importance, and the importance is then lowered to
        // none before it is registered.
        NotificationChannel chan = new NotificationChannel("shout", "Shouter Speaking Service", NotificationManager.IMPORTANCE_HIGH);
        chan.setImportance(NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return "shout";
    }

    private void startForegroundNotification() {
        Intent self = new Intent(this, ShouterActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, self, 0);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = createChannel(notificationManager);
        
        // The notification title is the "speaking" string resource. Tapping the notification opens
        // ShouterActivity.
        startForeground(432423, new NotificationCompat.Builder(this, channel)
                .setOngoing(true)
                .setContentIntent(pi)
                .setContentTitle(getString(R.string.speaking))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory("service")
                .build());
    }

    /**
     * Stops the service once the speaker reports it has finished. onDestroy then releases the
     * speaker.
     */
    private void onSpeechFinished(Object dummy) {
        this.stopSelf();
    }

    private static final boolean useForegroundService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    public static void speak(Context context, Bundle b) {
        Intent intent = TtsService.createIntent(context, b);
        
        if (useForegroundService) {
            // After startForegroundService, the service must call startForeground promptly, which
            // onCreate does through startForegroundNotification.
            context.startForegroundService(intent);
        } else
            context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        speaker = new ShoutSpeaker(this, this::onSpeechFinished);
        if (useForegroundService)
            startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the speaker created in onCreate.
        speaker.cleanUp();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        speaker.start(intent.getBundleExtra("jobExtra"));
        // START_NOT_STICKY prevents a restart with a null intent, so the getBundleExtra call here
        // always has an intent.
        return START_NOT_STICKY;
    }

}
