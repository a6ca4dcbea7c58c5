/*
 * Stand-in for the contact cache library, which no registry serves: it finds a phone number in
 * the platform contacts provider (ContactsContract.PhoneLookup) and keeps the contact it found.
 * See README.md.
 */
package com.data.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EntryCache<T extends CacheItem> {
    private final Context context;
    private final Map<Long, T> items = new HashMap<>();

    protected EntryCache(Context context, Handler handler, boolean sms) {
        this.context = context;
    }

    /** One cached item. */
    public class Record {
        public final T item;

        Record(T item) {
            this.item = item;
        }
    }

    protected abstract void onItemLoaded(long time, CacheItem item);

    protected abstract List<Record> getRecords();

    protected abstract CacheItem newItem(long id, String name, long time, String number, String lookupKey,
                                         boolean sms, int type, String key, long threadId, String recipientIds);

    protected abstract void onContentChanged(Uri uri);

    protected abstract void onStart();

    protected abstract void onStop();

    /** The key that two spellings of one number share. */
    protected abstract long lookupId(String number);

    /**
     * The contact of a number: cached, or with {@code load} looked up in the contacts provider.
     * Null when no contact has the number.
     */
    @SuppressWarnings("unchecked")
    public synchronized T getEntry(String number, boolean load) {
        long id = lookupId(number);
        T item = items.get(id);
        if (item != null || !load) {
            return item;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY}, null, null, null);
        if (cursor == null) {
            return null;
        }
        long time = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            item = (T) newItem(cursor.getLong(0), cursor.getString(1), time, number, cursor.getString(2),
                    false, 0, number, 0, null);
        } finally {
            cursor.close();
        }
        items.put(id, item);
        onItemLoaded(time, item);
        return item;
    }
}
