/*
 * Applies widget and settings changes on the IntentService worker thread. The static create
 * methods build intents carrying an action string and extras. onHandleIntent dispatches by action
 * to handlers that write the SilentHours and Apps tables through the content resolver, or write a
 * boolean shared preference. Extra keys are reused across actions with different meanings.
 * "ext_data" is an hour for the silencer but a package name or list for the app list, and "key" is
 * a day or a preference key. The creators and handlers must therefore stay in step.
 */
package com.melranex.shouter.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.widgets.MasterControlWidget;

import java.util.ArrayList;
import java.util.Calendar;

/***
 * Intent service for updating UI by the widget
 */
public class ShouterIntentService extends IntentService {
    public ShouterIntentService() {
        super("ShouterIntentService");
    }

    // Silencer
    public static Intent createSilencerIntent(Context context, int hour, int day, boolean add) {
        Intent intent = new Intent(context, ShouterIntentService.class);
        intent.setAction("actsilencer");
        intent.putExtra("ext_data", hour);
        intent.putExtra("key", day);
        intent.putExtra("enable", add);
        return intent;
    }

    public static Intent createPrefUpdateIntent(Context context, String key, boolean value) {
        Intent intent = new Intent(context, ShouterIntentService.class);
        intent.setAction("actprefupdater");
        intent.putExtra("key", key);
        intent.putExtra("ext_bool", value);
        return intent;
    }

    public static Intent createAppListIntent(Context context, String packageName, boolean add, boolean toShout) {
        Intent intent = new Intent(context, ShouterIntentService.class);
        intent.setAction("actapplist");
        intent.putExtra("ext_data", packageName);
        intent.putExtra("enable", add);
        intent.putExtra("ext_bool", toShout);
        return intent;
    }
    
    // Bulk update
    public static Intent createBulkAppListIntent(Context context, ArrayList<String> packageNames, boolean add, boolean toShout) {
        Intent intent = new Intent(context, ShouterIntentService.class);
        intent.setAction("bulkactapplist");
        intent.putExtra("ext_data", packageNames);
        intent.putExtra("enable", add);
        intent.putExtra("ext_bool", toShout);
        return intent;
    }

    private void handleSilencer(Intent intent) {
        int hour = intent.getIntExtra("ext_data", -1);
        int day = intent.getIntExtra("key", -1);
        boolean add = intent.getBooleanExtra("enable", false);

        // Day 0 applies the hour to every day of the week.
        if (day == 0) {
            // Every row for this hour is deleted first. Day 0 therefore either clears the hour or,
            // when add is true, leaves exactly one row for each of days 1 to 7. This path does not
            // check the 0 to 23 range.
            getContentResolver().delete(ShouterContract.SilentHours.SILENT_HOURS_URI, "hour = ?", new String[]{"" + hour});
            if (add) {
                int total = 7;
                ContentValues[] values = new ContentValues[total];
                for (int i = 1; i <= values.length; i++) {
                    ContentValues val = new ContentValues();
                    val.put("day", i);
                    val.put("hour", hour);
                    values[i - 1] = val;
                }

                getContentResolver().bulkInsert(ShouterContract.SilentHours.SILENT_HOURS_URI, values);
            }
            return;
        }

        // A single-day request with an hour outside 0 to 23, or a day outside Sunday to Saturday,
        // is ignored.
        if (hour >= 0 && hour <= 23) {
            if (day >= Calendar.SUNDAY && day <= Calendar.SATURDAY) {
                String selection = "hour = ? AND day = ?";
                String[] args = new String[]{"" + hour, "" + day};

                if (!add) {
                    getContentResolver().delete(ShouterContract.SilentHours.SILENT_HOURS_URI, selection, args);
                    return;
                }

                // Inserts only when no matching row exists, so repeated add requests keep a single
                // row. Insert failures are ignored.
                Cursor c = getContentResolver().query(ShouterContract.SilentHours.SILENT_HOURS_URI, null, selection, args, null);
                if (c == null || c.getCount() == 0) {
                    ContentValues val = new ContentValues();
                    val.put("hour", hour);
                    val.put("day", day);

                    try {
                        getContentResolver().insert(ShouterContract.SilentHours.SILENT_HOURS_URI, val);
                    } catch (Exception ignored) {
                    }
                }

                if (c != null) c.close();
            }
        }
    }

    /**
     * When add is true, the update first changes the shout flag of an existing row. The insert
     * then creates the row if none existed, and any exception from the insert is ignored. When add
     * is false, the package's row is deleted.
     */
    private void updateAppList(String packageName, boolean add, boolean toShout) {
        String selection = "package = ?";
        String[] args = new String[]{packageName};

        if (add) {
            ContentValues val = new ContentValues();
            val.put("shout", toShout ? 1 : 0);

            getContentResolver().update(ShouterContract.Apps.APPS_URI, val, selection, args);
            val.put("package", packageName);
            try {
                getContentResolver().insert(ShouterContract.Apps.APPS_URI, val);
            } catch (Exception ignored) {
            }
        } else {
            getContentResolver().delete(ShouterContract.Apps.APPS_URI, selection, args);
        }
    }

    private void handlePrefUpdate(Intent intent) {
        String key = intent.getStringExtra("key");
        // A boxed Boolean tells an absent extra apart from false. Without the extra, nothing is
        // written.
        Boolean value = null;
        if (intent.hasExtra("ext_bool"))
            value = intent.getBooleanExtra("ext_bool", false);
        
        if (key != null && value != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(key, value).apply();

            // Widgets are refreshed with the new value whatever the key was.
            MasterControlWidget.updateWidgets(this, value);
        }
    }

    private void handleBulkAppList(Intent intent) {
        ArrayList<String> packageNames = intent.getStringArrayListExtra("ext_data");
        boolean enable = intent.getBooleanExtra("enable", false);
        // The defaults match handleAppList: enable is false and toShout is true.
        boolean toShout = intent.getBooleanExtra("ext_bool", true);
        
        for (String packageName : packageNames) {
            updateAppList(packageName, enable, toShout);
        }
    }

    private void handleAppList(Intent intent) {
        String packageName = intent.getStringExtra("ext_data");
        boolean add = intent.getBooleanExtra("enable", false);
        boolean toShout = intent.getBooleanExtra("ext_bool", true);
        updateAppList(packageName, add, toShout);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The first if stands alone. The bulk, silencer and preference checks form one chain, and
        // exactly one action string can match overall.
        if ("actapplist".equals(action)) handleAppList(intent);
        if ("bulkactapplist".equals(action)) handleBulkAppList(intent);
        else if ("actsilencer".equals(action)) handleSilencer(intent);
        else if ("actprefupdater".equals(action)) handlePrefUpdate(intent);
    }

}
