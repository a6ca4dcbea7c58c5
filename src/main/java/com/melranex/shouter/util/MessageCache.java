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
    /**
     * Keys are stored lower-cased, and getEntry lower-cases its argument, so lookups ignore case.
     */
    private final HashMap<String, CacheEntry> entries = new HashMap<>();
    NumberNormalizer idGenerator = new NumberNormalizer();

    @Override
    protected void onItemLoaded(long time, CacheItem entry) {
        putEntry(time, (CacheEntry) entry);
    }

    private MessageCache(Context context, Handler paramHandler) {
        super(context, paramHandler, false);
    }

    public static synchronized MessageCache getInstance(Context paramContext, Handler paramHandler) {
        return new MessageCache(paramContext, paramHandler);
    }

    protected CacheEntry createEntry(long id, String sender, long time, String subject, String msg, boolean sms, int paramInt, String cacheKey, long threadId, String recipientIds) {
        return new CacheEntry(id, sender, time, subject, msg, sms, paramInt, cacheKey, threadId, recipientIds);
    }

    /**
     * A null threadId throws NullPointerException, since it is lower-cased before the lookup.
     */
    public CacheEntry getEntry(String threadId) {
        return this.entries.get(threadId.toLowerCase());
    }

    @Override
    protected List<EntryCache<CacheEntry>.Record> getRecords() {
        return null;
    }

    @Override
    protected CacheItem newItem(long time, String sender, long threadId, String msg, String subject, boolean sms, int paramInt, String cacheKey, long paramLong4, String recipientIds) {
        // Arguments are forwarded by position. createEntry names the same slots differently: the
        // first is its id and the third its time.
        return createEntry(time, sender, threadId, msg, subject, sms, paramInt, cacheKey, paramLong4, recipientIds);
    }

    /**
     * Entries with a null key are not stored. A key already present, ignoring case, replaces the
     * earlier entry.
     */
    protected void putEntry(long id, CacheEntry entry) {
        if (entry.key != null) {
            this.entries.put(entry.key.toLowerCase(), entry);
        }
    }

    @Override
    protected void onContentChanged(Uri paramUri) {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected long lookupId(String threadId) {
        return this.idGenerator.normalize(threadId);
    }

    public class CacheEntry extends CacheItem {
        private CacheEntry(long time, String sender, long threadId, String msg, String subject, boolean sms, int paramInt, String cacheKey, long paramLong4, String recipientIds) {
            super(time, sender, threadId, msg, subject, sms, paramInt, cacheKey, paramLong4, recipientIds);
        }
    }

}
