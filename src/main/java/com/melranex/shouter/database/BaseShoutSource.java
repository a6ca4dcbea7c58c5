/*
 * Decides whether a given kind of spoken alert may play, using the settings, context and
 * preferences taken from AppSettings when the object is built. Subclasses supply isEnabled,
 * getStream, getRequiredPermissions and the silent, headphone and screen-off flags. canShout
 * combines these answers with the live device state: silent mode, headset connection and screen on
 * or off. hasPermissions walks the subclass's permission list and treats the notification-access
 * marker differently from runtime permissions.
 */
package com.melranex.shouter.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.util.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseShoutSource implements AppSettings.StateFlags {
    protected final AppSettings config;
    protected Context context;
    protected SharedPreferences prefs;
    /**
     * Each subclass constructor sets this once: 1 notification, 2 call, 3 message, 5 battery, 6
     * location, 7 reminder.
     */
    public final int streamType;

    BaseShoutSource(AppSettings settings, int streamType) {
        this.config = settings;
        this.streamType = streamType;
        this.prefs = settings.prefs;
        this.context = settings.context;
    }

    /**
     * Returns true if the permissions are granted, or if a non-null manager reports itself empty.
     * A null manager on its own never allows.
     */
    public boolean isAllowedFor(PermissionsManager manager) {
        return hasPermissions()
                || (manager != null && manager.isEmpty());
    }

    protected String getResString(int resId) {
        return context.getString(resId);
    }

    protected abstract boolean isEnabled();

    public abstract int getStream();

    public abstract List<String> getRequiredPermissions();

    /**
     * isAllowedOnSilent lets shouts through in silent mode. isHeadphoneOnly requires a connected
     * headset, and isScreenOffOnly requires the screen to be off.
     */
    public final boolean canShout() {
        // All clauses must pass. Because && short-circuits, the permission and device checks run
        // only when the source is enabled, and the silent flag is read only while the device is
        // silent.
        return isEnabled() &&
                hasPermissions() &&
                (!ShouterUtils.isSilentMode(context) || isAllowedOnSilent()) &&
                (!isHeadphoneOnly() || ShouterUtils.isHeadsetConnected(context)) &&
                (!isScreenOffOnly() || !ShouterUtils.isScreenOn(context));
    }

    public boolean hasPermissions() {
        List<String> perms = getRequiredPermissions();
        // Location and Reminder return null here, so for them nothing is checked and the result is
        // true.
        if (perms == null || perms.size() == 0) return true;
        else {
            // Order matters. The first denied runtime permission returns false. Reaching the
            // notification-access marker returns the listener state at once, so any entries after
            // it are never checked.
            for (String perm : new ArrayList<>(perms)) {
                // notification access is not a runtime permission; it decides the result on its own
                if ("permission.notification.access".equals(perm)) {
                    return ShouterUtils.isNotificationListenerEnabled(context);
                }
                int r = ActivityCompat.checkSelfPermission(context, perm);
                if (r != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        }
    }


}
