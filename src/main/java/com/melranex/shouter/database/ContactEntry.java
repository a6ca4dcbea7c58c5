/*
 * Holds one contact's id, display name, phone numbers and per-contact headphone-only and
 * screen-off flags.
 */
package com.melranex.shouter.database;

import java.util.HashSet;
import java.util.Set;

public class ContactEntry {

    public final long contactId;
    /**
     * A set, so adding the same number string twice keeps one copy. Differently formatted forms of
     * the same number count as distinct entries.
     */
    public Set<String> numbers = new HashSet<>(3);
    public boolean headphoneOnly;
    public boolean screenOff;
    public String name;

    public ContactEntry(long contactId) {
        this.contactId = contactId;
    }

    /**
     * Equality and hash depend only on contactId. Name, numbers and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof ContactEntry && ((ContactEntry) obj).contactId == contactId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(contactId).hashCode();
    }
}
