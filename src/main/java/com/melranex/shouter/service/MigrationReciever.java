/*
 * Answers a request broadcast by gathering the default preferences and rows from five provider
 * tables, then broadcasting them back in one result intent. Each row becomes a compact JSON string
 * whose one-letter keys a, b, c and so on follow the order of the queried columns. Rows are
 * collected into one HashSet per table. onReceive moves the work to a new thread. The result
 * action is accepted but ignored.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melranex.shouter.database.ShouterContract;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationReciever extends BroadcastReceiver {
    public static void prepare(Context context) {
    }

    private static void handleRequest(String intentAction, Context context, Intent intent) {
        if ("android.melranex.shouter.request".equals(intentAction)) {
            Intent resultIntent = new Intent("android.melranex.shouter.result");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Four keys are left out of the exported preferences. Every other key goes out with
            // its stored type.
            Map<String, ?> prefsMap = prefs.getAll();
            prefsMap.remove("kdoiy");
            prefsMap.remove("review_shown_startup");
            prefsMap.remove("ttsshtcnt");
            prefsMap.remove("permaskck");

            resultIntent.putExtra("prefs", (Serializable) prefsMap);
            ContentResolver resolver = context.getContentResolver();
            // Each app row becomes an object with a as the package string and b as the shout int.
            // A null cursor leaves the set empty, and the empty set is still sent.
            Cursor cursor = resolver.query(ShouterContract.Apps.APPS_URI, new String[]{"package", "shout"}, null, null, null);

            // Identical rows collapse into one entry, because the set keys on the JSON text.
            HashSet<String> apps = new HashSet<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // A row whose JSON can't be built is skipped, so one bad row doesn't
                            // end the export.
                            JSONObject jobj = new JSONObject();
                            jobj.put("a", cursor.getString(0));
                            jobj.put("b", cursor.getInt(1));
                            apps.add(jobj.toString());
                        } catch (JSONException ex) {/*swallow*/}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            resultIntent.putExtra("db_apps", apps);

            // Silent hours are read from the current table, not the legacy one, as day and hour
            // pairs.
            cursor = resolver.query(ShouterContract.SilentHours.SILENT_HOURS_URI, new String[]{"day", "hour"}, null, null, null);
            HashSet<String> silentHours = new HashSet<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("a", cursor.getInt(0));
                            jobj.put("b", cursor.getInt(1));
                            silentHours.add(jobj.toString());
                        } catch (JSONException ex) {/*swallow*/}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            resultIntent.putExtra("db_silento", silentHours);

            // Takes only rows with status 2, the newest five by time. The HashSet drops that
            // order, but b holds the time so it can be sorted again.
            cursor = resolver.query(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, new String[]{"shout", "time", "repeated", "action"}, "status = 2", null, "time DESC LIMIT 5");
            HashSet<String> slogs = new HashSet<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("a", cursor.getString(0));
                            jobj.put("b", cursor.getLong(1));
                            jobj.put("c", cursor.getInt(2));
                            jobj.put("d", cursor.getString(3));
                            slogs.add(jobj.toString());
                        } catch (JSONException e) {/*swallow*/}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            resultIntent.putExtra("db_logs", slogs);
            // Ordered by newest id, but as with the logs the set keeps no order. d holds sttime as
            // a long.
            cursor = resolver.query(ShouterContract.Reminders.REMINDERS_URI, new String[]{"text", "type", "en", "sttime"}, null, null, "_id DESC");
            HashSet<String> reminders = new HashSet<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("a", cursor.getString(0));
                            jobj.put("b", cursor.getInt(1));
                            jobj.put("c", cursor.getInt(2));
                            jobj.put("d", cursor.getLong(3));
                            reminders.add(jobj.toString());
                        } catch (JSONException e) {/*swallow*/}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            resultIntent.putExtra("db_vrems", reminders);
            // Contact rows carry the id as a long and the two denied flags as ints, plus the
            // nickname and numids strings.
            cursor = resolver.query(ShouterContract.Contacts.CONTACTS_URI, new String[]{"_id", "call_denied", "sms_denied", "nickname", "numids"}, null, null, null);
            HashSet<String> contacts = new HashSet<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject jobj = new JSONObject();
                            jobj.put("a", cursor.getLong(0));
                            jobj.put("b", cursor.getInt(1));
                            jobj.put("c", cursor.getInt(2));
                            jobj.put("d", cursor.getString(3));
                            jobj.put("e", cursor.getString(4));
                            contacts.add(jobj.toString());
                        } catch (JSONException e) {/*swallow*/}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            resultIntent.putExtra("db_contact_meta", contacts);
            // Sent once, after all five sets and the preferences are attached.
            context.sendBroadcast(resultIntent);
        } else if ("android.melranex.shouter.result".equals(intentAction)) {
            // Nothing is done with received results
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action is read here, and the queries run on a new thread, which keeps the provider
        // reads off the thread that calls onReceive.
        final String action = intent.getAction();
        new Thread(() -> handleRequest(action, context, intent)).start();
    }
}
