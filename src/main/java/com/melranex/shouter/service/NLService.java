/*
 * Turns posted status bar notifications into spoken announcements. onNotificationPosted hands each
 * notification to a background thread, where processNotification tries three paths in order.
 * First, notifications from the default SMS app are matched against the "message" rule store.
 * Next, while a call is in progress, "call" rules pass a number to
 * PhoneStatReceiver.handlePhoneState. Last, the per-app list speaks generic notification text
 * through TtsService. Whatever path handled it, every notification is also checked for the system
 * USB channel, and the application's daily checks are triggered.
 */
package com.melranex.shouter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.rules.NotificationRule;
import com.melranex.shouter.rules.RuleStore;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.BatteryShoutSource;
import com.melranex.shouter.database.CallShoutSource;
import com.melranex.shouter.database.MessageShoutSource;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.util.ResultCallback;

/**
 * Notification Listener Service
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {
    /**
     * Evaluated once when the class loads. Notification.extras is only read when this is true, so
     * older versions rely on the ticker text alone.
     */
    private static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * Returns the ticker text if it qualifies. Otherwise, on KitKat and later, it builds
     * "title\ntext" from the extras and uses the summary text when EXTRA_TEXT is absent. It
     * returns null when neither source yields anything. For example, a ticker of "Hi" (length 2)
     * is rejected and the extras are used instead.
     */
    @SuppressLint("NewApi")
    private String getNotificationText(StatusBarNotification sbn) {
        String notificationText = null;
        Notification n = sbn.getNotification();

        // The ticker text is used only when it is longer than two characters.
        try {
            // A null tickerText throws here, and the empty catch treats that as having no ticker.
            String tickerText = n.tickerText.toString().trim();
            if (tickerText.length() > 2) {
                notificationText = tickerText;
            }
        } catch (Exception ignored) {
        }

        try {
            if (notificationText == null && isKitKat) {
                Bundle extras = n.extras;
                if (extras != null) {
                    String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                    String text = extras.getCharSequence(Notification.EXTRA_TEXT,
                            extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, "")).toString();

                    // A missing title or text becomes an empty string, so the result is non-null
                    // whenever extras exist. With both absent it is just "\n".
                    notificationText = title + "\n" + text;
                }
            }
        } catch (Exception ignored) {
        }

        return notificationText;
    }

    /**
     * The null sender becomes "" only for the createBundle argument. The "address" extra keeps the
     * original value, which may be null.
     */
    private void speakSms(Context context, String senderLabel, String content) {
        Bundle b;
        String address = senderLabel;
        if (senderLabel == null) address = "";
        b = ShoutSpeaker.createBundle("sms", address);
        b.putString("content", content);
        b.putString("address", senderLabel);
        TtsService.speak(context, b);
    }

    /**
     * Calls the callback only when BatteryShoutSource.isOreo is set and the notification comes
     * from the "android" system package on the "USB" channel. In every other case it does nothing.
     */
    private void onAndroidUsbNotification(StatusBarNotification notification, ResultCallback<Void> callback) {
        if (!BatteryShoutSource.isOreo)
            return;
        if (!"android".equals(notification.getPackageName()))
            return;

        if ("USB".equals(notification.getNotification().getChannelId())) {
            callback.onResult(null);
        }
    }

    /**
     * Older versions drop the action silently, because BatteryCheckService is only used on Oreo
     * and later.
     */
    private void sendBatteryAction(String action) {
        if (BatteryShoutSource.isOreo) {
            BatteryCheckService.sendAction(this, action);
        }
    }

    /**
     * Serves as the method reference for onAndroidUsbNotification's callback, which always passes
     * null.
     */
    private void onPowerConnected(Void unused) {
        sendBatteryAction("melranex.intent.action.POWER_CONNECTED");
    }

    /**
     * A rule without a category matches every notification. Otherwise the notification's category
     * must equal the rule's or match it as a regular expression, so a rule of "msg|email" accepts
     * either. A notification with no category never matches a rule that names one.
     */
    private boolean matchesCategory(NotificationRule rule, Notification n) {
        if (rule.category == null)
            return true;

        if (n.category == null)
            return false;

        return n.category.equals(rule.category) || n.category.matches(rule.category);
    }

    /**
     * Channels exist only from O, so earlier versions always pass this check. On O and later, the
     * same equal-or-regex test is applied to the channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean matchesChannel(NotificationRule rule, Notification n) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;

        if (rule.channel == null)
            return true;

        if (n.getChannelId() == null)
            return false;

        return n.getChannelId().equals(rule.channel) || n.getChannelId().matches(rule.channel);
    }

    /**
     * All three conditions must hold. The ongoing flag must match exactly, so a rule for ongoing
     * notifications rejects transient ones, and the reverse.
     */
    private boolean matchesRule(NotificationRule rule, Notification n, boolean isOngoing) {
        return matchesCategory(rule, n) && matchesChannel(rule, n) && rule.ongoing == isOngoing;
    }

    /**
     * Returns {inList, readContent}. The result is {false, false} when the notification source is
     * off, the package is the excluded one, or the flag extra is set. Otherwise the Apps table is
     * queried: inList is true when a row exists, and readContent is true when its shout column is
     * 1. With no row the result is {false, true}, so nothing is spoken.
     */
    @SuppressLint("NewApi")
    private boolean[] checkShoutEnabled(String packageName, Notification notification) {
        AppSettings settings = AppSettings.from(this);

        boolean canShout = false;
        if (settings.getNotificationSource().canShout() && !"com.melranex.places".equals(packageName)) {
            canShout = true;
        }

        // Notifications carrying the "shtrdnrdflg" extra are skipped.
        boolean callFromPhoneApp = false;
        if (isKitKat && notification.extras != null
                && notification.extras.getBoolean("shtrdnrdflg")) {
            callFromPhoneApp = true;
        }

        if (callFromPhoneApp) {
            canShout = false;
        }

        boolean inlist = false;
        boolean toShoutSource = true;

        if (canShout) {
            String[] projections = new String[]{"shout"};
            final int indexshout = 0;
            String selection = "package = ?";
            String[] args = new String[]{packageName};
            // The query may return null. Both branches below close any cursor they get.
            Cursor c = getContentResolver().query(ShouterContract.Apps.APPS_URI, projections, selection, args, null);

            if (c != null && c.moveToFirst()) {
                inlist = c.getCount() > 0; // at least one exist.
                toShoutSource = c.getInt(indexshout) == 1;
                c.close();
            } else if (c != null) {
                c.close();
            }

            return new boolean[]{inlist, toShoutSource};
        }

        return new boolean[]{false, false};
    }

    /**
     * Any exception is caught and printed, so a notification that fails to parse or query only
     * logs a stack trace.
     */
    private void processNotification(StatusBarNotification sbn) {
        try {
            AppSettings settings;
            NotificationRule rule;
            RuleStore ruleStore;
            String packageName = sbn.getPackageName();
            Notification notification = sbn.getNotification();

            boolean isHandled = false;
            // The SMS path applies only to the current default SMS app, and only when the message
            // source allows shouting. The message body is extracted only when shouldReadContent is
            // true; otherwise null content is spoken.
            if (packageName.equals(MessageShoutSource.getDefaultSmsPackage(this))) {
                settings = AppSettings.from(this);
                MessageShoutSource messageSource = settings.getMessageSource();
                if (messageSource.canShout()) {
                    ruleStore = RuleStore.load(this, "message");
                    rule = ruleStore.getModel(packageName);
                    if (rule != null && matchesRule(rule, notification, sbn.isOngoing())) {
                        String smsNumberText = rule.extract(rule.nameRules, notification, ruleStore);
                        String messageText = messageSource.shouldReadContent() ? rule.extract(rule.messageRules, notification, ruleStore) : null;

                        speakSms(this, smsNumberText, messageText);
                        isHandled = true;
                    }
                }
            }

            // After handling SMS, we come here.
            if (!isHandled && ShouterUtils.isInCall(this)) {
                // The in-call path feeds the extracted number to PhoneStatReceiver as RINGING, so
                // incoming-call notifications are announced like telephony broadcasts.
                settings = AppSettings.from(this);
                CallShoutSource callSource = settings.getCallSource();
                if (callSource.canShout()) {
                    ruleStore = RuleStore.load(this, "call");
                    rule = ruleStore.getModel(packageName);
                    if (rule != null) {
                        // A rule whose packageName is null applies to any package. Otherwise it
                        // must name the posting package.
                        if ((rule.packageName == null || rule.packageName.equals(sbn.getPackageName())) && matchesRule(rule, notification, sbn.isOngoing())) {
                            String number = rule.extract(rule.nameRules, notification, ruleStore);
                            PhoneStatReceiver.handlePhoneState(this, TelephonyManager.EXTRA_STATE_RINGING, number, true);
                            isHandled = true;
                        }
                    }
                }
            }

            if (!isHandled) {
                // This is the fallback path for unhandled notifications. Ongoing ones are never
                // spoken here, and list[1] decides whether the notification text is read or only
                // the package is announced with null content.
                boolean[] list = checkShoutEnabled(packageName, notification);
                if (list[0] && !sbn.isOngoing()) {
                    Bundle b;
                    String content = null;
                    boolean shoutFromSource = list[1];
                    if (shoutFromSource) content = getNotificationText(sbn);

                    b = ShoutSpeaker.createBundle("notiftion", null);
                    b.putString("content", content);
                    b.putString("address", packageName);
                    TtsService.speak(this, b);

                }
            }

            // Runs for every notification, whether or not one of the paths above handled it.
            onAndroidUsbNotification(sbn, this::onPowerConnected);

            ShouterApplication.from(this).runDailyChecksAsync(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // Null notifications are dropped. The rest are processed off the main thread because
        // processNotification queries content providers and settings.
        if (sbn == null || sbn.getNotification() == null) return;

        ShouterUtils.runInBackground(() -> processNotification(sbn));
    }

    /**
     * Removed notifications are ignored.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
