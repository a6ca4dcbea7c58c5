/*
 * Downloads notification rule stores from a Firebase database into shared preferences and parses
 * update notices sent as a comma-separated string. fetchRules asks ShoutConfig for stores modified
 * since the last saved timestamp and turns each child into a RuleStore with its regexes and rules.
 * Each store is written as JSON under RuleStore.prefKey, then the fetch time is recorded so the
 * next call asks only for newer stores. The instance part pairs a value listener with a Callback
 * for newer app versions; start fetches on legacy devices and stop detaches the listener.
 */
package com.melranex.shouter.rules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melranex.shouter.ApiLevelFlags;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.util.BooleanListener;
import com.melranex.shouter.util.GsonFactory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class RuleSync {

    private Context context;
    private DatabaseReference registration;
    private final Callback callback;

    public RuleSync(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Expects "version,website,id,message"; parsing runs on a pool thread and the callback on the
     * main thread. Example: "120,1,abc,New" with installed version 110 calls
     * onUpdateAvailable("abc", "New", 1). A server version not above the installed one, a missing
     * or zero website field, or an unparsable value gives no callback.
     */
    private ValueEventListener listener = new ValueEventListener() {
        @Override
        @SuppressLint("StaticFieldLeak")
        public void onDataChange(final DataSnapshot dataSnapshot) {
            String val = null;
            if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                val = (String) dataSnapshot.getValue();
            }
            if (val != null) {
                final String value = val;
                new AsyncTask<Void, Void, Object[]>() {

                    @Override
                    protected void onPostExecute(Object[] result) {
                        // result holds server version, website, id and message at indexes 0 to 3;
                        // the server version is not passed on.
                        if (result != null) callback.onUpdateAvailable((String) result[2], (String) result[3], (Integer) result[1]);
                        super.onPostExecute(result);
                    }

                    @Override
                    protected Object[] doInBackground(Void... params) {
                        try {
                            int liveVer = ShouterUtils.getVersionCode(context, context.getPackageName());
                            String[] tokens = value.split(",");
                            int serverVer = Integer.parseInt(tokens[0]);
                            if (serverVer > liveVer) {
                                int website = 0;
                                if (tokens.length > 1) website = Integer.parseInt(tokens[1]);
                                if (website > 0) {
                                    Object[] result = new Object[4];
                                    result[0] = serverVer;
                                    result[1] = website;
                                    result[2] = tokens.length > 2 ? tokens[2] : null;
                                    result[3] = tokens.length > 3 ? tokens[3] : null;
                                    return result;
                                }
                            }
                        } catch (Exception e) {
                            // malformed value: no update offered
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public interface Callback {
        void onUpdateAvailable(String excludeId, String message, int website);
    }

    public static void fetchRules(final Context context, final BooleanListener listener) {
        final ShoutConfig config = ShoutConfig.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(R.string.pk_filter_last_updated_tsp);
        // The saved timestamp defaults to 0, so the first fetch asks for every store; the listener
        // fires once and is then removed.
        config.getRulesSince(prefs.getLong(key, 0L)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                Log.d("TYTYTY", "------------------------------------------"+dataSnapshot.getKey());

                List<RuleStore> stores = new ArrayList<>();

                SharedPreferences.Editor edit = prefs.edit();
                for (DataSnapshot storeSnapshot : dataSnapshot.getChildren()) {
                    // The child key becomes the store name, so RuleStore.load finds the saved
                    // store under that same name.
                    RuleStore store = new RuleStore(storeSnapshot.getKey(), storeSnapshot.child("defaultTool").getValue(String.class), storeSnapshot.child("modified").getValue(Long.class));
                    for (DataSnapshot regex : storeSnapshot.child("regexes").getChildren()) {
                        store.regexes.put(regex.getKey(), regex.getValue(String.class));
                    }
                    for (DataSnapshot modelSnapshot : storeSnapshot.child("models").getChildren()) {
                        NotificationRule model = parseRule(modelSnapshot);
                        if (model != null) {
                            store.models.put(model.packageName, model);
                        }
                    }
                    // Stores are written as Gson JSON, the form RuleStore.load reads back; all
                    // writes go out in one apply together with the new timestamp.
                    edit.putString(RuleStore.prefKey(store.name), GsonFactory.getGson().toJson(store));
                    stores.add(store);
                    Log.d("TYTYTY", "child alert "+storeSnapshot.getKey());
                }

                Log.d("TYTYTY", "blueprints "+stores.size());
                // The timestamp is the device clock at the end of a successful fetch; cancellation
                // leaves it unchanged and reports false.
                edit.putLong(key, System.currentTimeMillis()).apply();
                if (listener != null) listener.onEnabledChanged(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null) listener.onEnabledChanged(false);

            }
        });
    }

    /**
     * Maps child fields to a rule: pn is the package, and nameOrNumber and message hold the path
     * strings in the order the snapshot lists them.
     */
    private static NotificationRule parseRule(DataSnapshot dataSnapshot) {
        NotificationRule model = new NotificationRule(
                dataSnapshot.child("pn").getValue(String.class),
                dataSnapshot.child("category").getValue(String.class),
                dataSnapshot.child("channel").getValue(String.class),
                readFlag(dataSnapshot.child("ongoing")));
        for (DataSnapshot rule : dataSnapshot.child("nameOrNumber").getChildren()) {
            model.nameRules.add(rule.getValue(String.class));
        }
        for (DataSnapshot rule : dataSnapshot.child("message").getChildren()) {
            model.messageRules.add(rule.getValue(String.class));
        }
        return model;
    }

    /**
     * Only a stored Boolean true counts; a missing child or a value of another type gives false.
     */
    private static boolean readFlag(DataSnapshot snapshot) {
        return snapshot != null && snapshot.getValue() instanceof Boolean && snapshot.getValue(Boolean.class);
    }

    public void start() {
        ShoutConfig config = ShoutConfig.getInstance();
        // On other devices start does nothing.
        if (ApiLevelFlags.isLegacyDevice) {
            fetchRules(context, null);
        }
    }

    public void stop() {
        if (registration != null) registration.removeEventListener(listener);
    }
}
