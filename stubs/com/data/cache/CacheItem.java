/*
 * Stand-in for the contact cache library's item, which no registry serves: a contact found for a
 * phone number. See README.md.
 */
package com.data.cache;

public class CacheItem {
    /** The contact's id. */
    public final long id;
    /** The contact's display name. */
    public final String name;
    /** The phone number the contact was looked up by. */
    public final String key;

    protected CacheItem(long id, String name, long time, String number, String lookupKey, boolean sms,
                        int type, String key, long threadId, String recipientIds) {
        this.id = id;
        this.name = name;
        this.key = key;
    }
}
