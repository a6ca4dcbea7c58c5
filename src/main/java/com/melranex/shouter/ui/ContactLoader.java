/*
 * Loads phone contacts from the contacts provider in the background, optionally filtered by a name
 * substring, and groups their phone numbers into one NumberEntry per contact. The filter is
 * normalised once in the constructor and reused by every query. queryContacts puts a synthetic
 * unsaved-numbers entry first, then the contacts in query order. The observer hooks watch the
 * phone data URI so the base loader can react to changes.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.melranex.shouter.R;
import com.melranex.shouter.database.NumberEntry;
import com.melranex.shouter.util.ContentLoader;
import com.melranex.shouter.util.LoaderResult;

import java.util.ArrayList;
import java.util.HashMap;

class ContactLoader extends ContentLoader {
    /**
     * Column order matters: queryContacts reads the id at index 0, the name at 1 and the number at
     * 2.
     */
    private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
    class ContactResult extends LoaderResult {
        public final ArrayList<NumberEntry> contacts;

        ContactResult(int capacity) {
            contacts = new ArrayList<>(capacity);
        }

        @Override
        protected void release() {
        }

        @Override
        protected boolean isRetained() {
            return false;
        }
    }
    private final String filter;

    public ContactLoader(Context context, String filter) {
        super(context);
        // A null or empty filter becomes null. A filter of only spaces becomes an empty string,
        // which queryContacts also treats as no filter.
        this.filter = TextUtils.isEmpty(filter) ? null : filter.trim().toLowerCase();
    }

    private void addUnsavedNumbers(ArrayList<NumberEntry> contacts) {
        // Id -1 marks this entry as the one standing for numbers not saved in contacts, not a real
        // contact.
        NumberEntry numberEntry = new NumberEntry(-1L);
        numberEntry.name = context.getString(R.string.unsaved_numbers);
        contacts.add(numberEntry);
    }

    @Override
    protected void registerObserver(ContentObserver contentObserver) {
        // Passing true also notifies for URIs below the phone data URI.
        context.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contentObserver);
    }

    public ContactResult queryContacts() {
        String selection;
        String[] selectionArgs;
        StringBuilder stringBuilder;
        Cursor cursor;
        selection = "has_phone_number >= 1 AND in_visible_group = 1";
        selectionArgs = null;
        if (!TextUtils.isEmpty(filter)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(selection);
            stringBuilder.append(" AND ");
            stringBuilder.append("display_name");
            stringBuilder.append(" LIKE ?");
            selection = stringBuilder.toString();
            // The % signs make LIKE a substring match, so filter "ann" matches "Joanna". The value
            // is passed as a query argument, not pasted into the SQL text.
            selectionArgs = new String[]{"%" + filter + "%"};
        }
        cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, selection, selectionArgs, "display_name COLLATE LOCALIZED ASC");
        ContactResult contactResult;
        HashMap<Long, NumberEntry> entries;
        NumberEntry numberEntry;
        long contactId;
        // With no rows the result is empty and gets no unsaved-numbers entry either.
        if (cursor == null || !cursor.moveToFirst()) {
            contactResult = new ContactResult(0);
        } else {
            contactResult = new ContactResult(cursor.getCount());
            addUnsavedNumbers(contactResult.contacts);
            // Groups the phone rows by contact id
            entries = new HashMap<>(cursor.getCount());
            do {
                contactId = cursor.getLong(0);
                // Rows for one contact need not be adjacent, so the map finds the earlier entry. A
                // contact with two numbers yields one entry holding both.
                numberEntry = entries.get(contactId);
                if (numberEntry == null) {
                    numberEntry = new NumberEntry(contactId);
                    numberEntry.name = cursor.getString(1);
                    entries.put(contactId, numberEntry);
                    // Each entry is added when its contact is first seen, so the list keeps the
                    // query's name order.
                    contactResult.contacts.add(numberEntry);
                }
                numberEntry.numbers.add(cursor.getString(2));
            } while (cursor.moveToNext());
            entries.clear();
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactResult;
    }

    @Override
    protected void unregisterObserver(ContentObserver contentObserver) {
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public Object loadInBackground() {
        return queryContacts();
    }
}
