/*
 * Home-screen widget that shows the master enable state as an on or off icon. Tapping it sends an
 * update that sets the preference to the opposite of the state shown. updateWidgets redraws every
 * instance for a given state, and onUpdate reads the stored preference (unset counts as on) to
 * redraw the ids the system asks for. requestPin asks the launcher to pin the widget on Android O
 * and later, using an "on" preview.
 */
package com.melranex.shouter.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.melranex.shouter.R;
import com.melranex.shouter.service.IntentPasserActivity;
import com.melranex.shouter.service.ShouterIntentService;

/**
 * Single touch widget for toggling the master enable preference on and off.
 * <p>
 *
 * @see ShouterIntentService
 */
public class MasterControlWidget extends AppWidgetProvider {

    public static void updateWidgets(Context context, boolean power) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetComponent =
                new ComponentName(context, MasterControlWidget.class);
        // Gets the ids of every placed instance of this provider, so every instance is redrawn
        // with the same state.
        final int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        updateWidgetsById(context, power, widgetIds, appWidgetManager);
    }

    private static void updateWidgetsById(Context context, boolean power, int[] widgetIds, AppWidgetManager appWidgetManager) {
        for (int widgetId : widgetIds) {
            final RemoteViews views = buildViews(context, power);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    public static boolean isPinSupported(Context context) {
        final AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        // The version check runs first, so isRequestPinAppWidgetSupported, which needs API 26, is
        // reached only on O and later. A null manager gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported();
    }

    /**
     * Creates the {@link RemoteViews} for the widget.
     */
    static private RemoteViews buildViews(Context context, boolean power) {
        final String packageName = context.getPackageName();
        final RemoteViews views = new RemoteViews(packageName, R.layout.layout_widget);

        final int res = power ? R.drawable.ic_widget_on : R.drawable.ic_widget_off;
        views.setViewVisibility(R.id.image, View.VISIBLE);
        views.setImageViewResource(R.id.image, res);

        // Set up the widget to call the IntentPasserActivity to launch
        // the ShouterIntentService when clicked.
        final Intent shouterIntent = new Intent(context, IntentPasserActivity.class);
        // The tap sends !power, and that value is fixed when the views are built. The widget must
        // therefore be redrawn after each change, or the next tap would send the same value again.
        shouterIntent.putExtra(ShouterIntentService.class.getName(),
                ShouterIntentService.createPrefUpdateIntent(context,
                        context.getString(R.string.pk_master_enable),
                        !power));
        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent, and
        // its extras are replaced by the most recent build.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, shouterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.primaryaction, pendingIntent);

        return views;
    }

    public static boolean requestPin(Context context) {
        final AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);

        // True only means the pin request was sent, not that the user accepted it.
        if (isPinSupported(context)) {
            Bundle extras = new Bundle();
            extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, buildViews(context,
                    true));
            appWidgetManager.requestPinAppWidget(new ComponentName(context, MasterControlWidget.class), extras, null);
            return true;
        }
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean power = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pk_master_enable), true);
        // Only the ids passed in by the system are redrawn here, not all instances.
        updateWidgetsById(context, power, appWidgetIds, appWidgetManager);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
