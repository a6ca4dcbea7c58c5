/*
 * Loads the app's stored contacts into a map keyed by contact id. The load runs through
 * ContentLoader's loadInBackground, and an observer is registered on the contacts URI so changes
 * can trigger a reload. Each row's JSON list of numbers and two flag columns are copied into a
 * ContactEntry. A missing or empty cursor yields an empty result rather than null.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.data.util.NumberNormalizer;
import com.melranex.shouter.database.ContactEntry;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.util.ContentLoader;
import com.melranex.shouter.util.LoaderResult;

import java.util.HashMap;

import org.json.JSONArray;

class CallBlacklistLoader extends ContentLoader {

    /**
     * The column order is relied on: queryBlacklist reads these columns by index 0 to 4.
     */
    private static final String[] PROJECTION = {
            "_id",
            "numids",
            "call_denied",
            "sms_denied",
            "nickname",
    };

    /**
     * Holds no resources: release does nothing and isRetained returns false.
     */
    class BlacklistResult extends LoaderResult {
        public final HashMap<Long, ContactEntry> entries;

        /**
         * The row count is used as the map's initial capacity; 0 gives an empty map.
         */
        BlacklistResult(int count) {
            entries = new HashMap<>(count);
        }

        @Override
        protected void release() {

        }

        @Override
        protected boolean isRetained() {
            return false;
        }
    }


    public CallBlacklistLoader(Context context) {
        super(context);
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        // Passing true also reports changes to URIs below CONTACTS_URI.
        context.getContentResolver().registerContentObserver(ShouterContract.Contacts.CONTACTS_URI, true, observer);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public BlacklistResult loadInBackground() {
        return queryBlacklist();
    }

    public BlacklistResult queryBlacklist() {
        // NumberNormalizer is initialised before any rows are read.
        NumberNormalizer.init();
        Cursor cursor = context.getContentResolver().query(ShouterContract.Contacts.CONTACTS_URI, PROJECTION, null, null, null);
        BlacklistResult result;
        if (cursor != null && cursor.moveToFirst()) {
            result = new BlacklistResult(cursor.getCount());
            do {
                // If two rows share an id, the later row replaces the earlier one in the map.
                long contactId = cursor.getLong(0);
                ContactEntry entry = new ContactEntry(contactId);
                try {
                    // Any exception while parsing numids is caught and logged. The entry is still
                    // stored, keeping any numbers added before the failure, so a bad string gives
                    // zero or some numbers.
                    JSONArray numIds = new JSONArray(cursor.getString(1));
                    for (int i = 0; i < numIds.length(); i++) {
                        entry.numbers.add(numIds.getString(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A column value above 0 sets the flag; 0 or a negative value leaves it false.
                entry.screenOff = cursor.getInt(2) > 0;
                entry.headphoneOnly = cursor.getInt(3) > 0;
                entry.name = cursor.getString(4);
                result.entries.put(entry.contactId, entry);
            } while (cursor.moveToNext());
        } else {
            result = new BlacklistResult(0);
        }

        // The cursor is closed whether it had rows or not.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
