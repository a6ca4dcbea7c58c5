/*
 * Holds one contact's id, name and set of phone numbers; equality compares only the id.
 */
package com.melranex.shouter.database;

import java.util.HashSet;
import java.util.Set;

public class NumberEntry {

    public final long contactId;
    public String name;
    /**
     * A set keeps one copy of each distinct number string.
     */
    public Set<String> numbers = new HashSet<>(3);

    public NumberEntry(long contactId) {
        this.contactId = contactId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof NumberEntry && ((NumberEntry) obj).contactId == contactId;
    }
}
