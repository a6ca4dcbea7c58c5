/*
 * Advertises the pro package in two ways: a low-importance notification listing the buy reasons,
 * and an action-bar menu item that opens BuyProDialog. Both reuse the title and reason strings
 * from BuyProDialog. The notification is skipped when the pro package is already installed.
 */
package com.melranex.shouter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;

public class ProNotifications {

    public static void showProNotification(Context context) {
        // Returns early, so users who already have the pro package are not notified.
        if (ShouterUtils.isProInstalled(context))
            return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        // Notification channels exist only from Android O on, and the builder below posts to the
        // "pro" channel id created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("pro", "Pro Updates", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            nm.createNotificationChannel(notificationChannel);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so a
        // tap opens the intent built on this call.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, ShouterUtils.playStoreIntent("com.melranex.proshouter"), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "pro");
        notification.setContentTitle(BuyProDialog.getProTitle(context))
                .setContentText(BuyProDialog.buildReasonsText(context))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.ic_action_buy)
                .setContentIntent(contentIntent)
                .build();

        // The expanded view lists each reason as its own line, while the collapsed view shows the
        // joined bullet text set above.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(BuyProDialog.getProTitle(context));
        for (int i = 0; i < BuyProDialog.buyReasons.length; i++) {
            inboxStyle.addLine(context.getString(BuyProDialog.buyReasons[i]));
        }

        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_pro));
        notification.setStyle(inboxStyle);
        // The id is fixed, so a repeat call replaces the notification already shown instead of
        // adding a second one.
        nm.notify(5535, notification.build());
    }

    public static void addProMenuItem(Menu menu, final FragmentManager supportFragmentManager) {
        // The title's resource id doubles as the item id; order 1 with SHOW_AS_ACTION_ALWAYS keeps
        // the item visible in the action bar.
        MenuItem buy = menu.add(Menu.NONE, R.string.app_name_pro, 1, R.string.app_name_pro);
        buy.setIcon(R.drawable.ic_action_buy);
        buy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        buy.setOnMenuItemClickListener(item -> onProMenuClicked(supportFragmentManager, item));
    }

    public static boolean openProDialog(FragmentManager fragmentManager) {
        BuyProDialog dialog = new BuyProDialog();
        dialog.show(fragmentManager, "bpdf");
        // Returns true so it can serve as a click handler's result, marking the click as consumed.
        return true;
    }

    private static boolean onProMenuClicked(FragmentManager fragmentManager, MenuItem item) {
        openProDialog(fragmentManager);
        return true;
    }
}
