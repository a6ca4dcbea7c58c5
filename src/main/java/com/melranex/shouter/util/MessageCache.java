/*
 * EntryCache subclass that files each loaded item in a map under its lower-cased key and answers
 * lookups by lower-casing the query the same way. newItem creates CacheEntry objects, and
 * onItemLoaded stores each one it receives; an item with a null key is skipped. The
 * content-change, start and stop hooks do nothing, getRecords returns null, and lookupId gets an
 * id for a number from NumberNormalizer.
 */
package com.melranex.shouter.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.data.cache.CacheItem;
import com.data.cache.EntryCache;
import com.data.util.NumberNormalizer;

import java.util.HashMap;
import java.util.List;

/**
 * Cache whose entries are kept in memory, keyed case-insensitively.
 */
public class MessageCache extends EntryCache<MessageCache.CacheEntry> {
    private final HashMap<String, CacheEntry> entries = new HashMap<>();
    NumberNormalizer normalizer = new NumberNormalizer();

    @Override
    protected void onItemLoaded(long time, CacheItem entry) {
        // The time is passed in putEntry's id parameter, which putEntry does not use. An item that
        // is not a CacheEntry makes the cast throw ClassCastException.
        putEntry(time, (CacheEntry) entry);
    }

    private MessageCache(Context context, Handler handler) {
        super(context, handler, false);
    }

    public static synchronized MessageCache getInstance(Context context, Handler handler) {
        // Each call returns a new instance, and nothing is kept for later calls.
        return new MessageCache(context, handler);
    }

    protected CacheEntry createEntry(long id, String sender, long time, String subject, String msg, boolean sms, int type, String cacheKey, long threadId, String recipientIds) {
        return new CacheEntry(id, sender, time, subject, msg, sms, type, cacheKey, threadId, recipientIds);
    }

    /**
     * A null key throws NullPointerException, since it is lower-cased before the lookup.
     */
    public CacheEntry getEntry(String key) {
        return this.entries.get(key.toLowerCase());
    }

    @Override
    protected List<EntryCache<CacheEntry>.Record> getRecords() {
        return null;
    }

    @Override
    protected CacheItem newItem(long id, String sender, long time, String subject, String msg, boolean sms, int type, String cacheKey, long threadId, String recipientIds) {
        return createEntry(id, sender, time, subject, msg, sms, type, cacheKey, threadId, recipientIds);
    }

    protected void putEntry(long id, CacheEntry entry) {
        if (entry.key != null) {
            // A later entry whose key differs only in case replaces the earlier one.
            this.entries.put(entry.key.toLowerCase(), entry);
        }
    }

    @Override
    protected void onContentChanged(Uri uri) {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected long lookupId(String number) {
        return this.normalizer.normalize(number);
    }

    public class CacheEntry extends CacheItem {
        /**
         * Private, but reachable from the enclosing cache, so entries are created only through
         * createEntry, and each entry refers to its cache.
         */
        private CacheEntry(long id, String sender, long time, String subject, String msg, boolean sms, int type, String cacheKey, long threadId, String recipientIds) {
            super(id, sender, time, subject, msg, sms, type, cacheKey, threadId, recipientIds);
        }
    }

}
