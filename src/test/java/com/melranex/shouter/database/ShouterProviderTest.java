/*
 * Checks the app's provider on reminder URIs: an item URI and the list URI get their own MIME
 * types, deleting by item URI removes exactly one row, and an insert on a URI the provider does
 * not match is refused.
 */
package com.melranex.shouter.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.melranex.shouter.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ShouterProviderTest {
    @Rule
    public final Host.Device device = new Host.Device();


    @Test
    public void itemUrisAddressOneRowAndBadUrisAreRefused() {
        ContentResolver resolver = Host.app().getContentResolver();
        ContentValues reminder = new ContentValues();
        reminder.put("text", "a");
        Uri first = resolver.insert(ShouterContract.Reminders.REMINDERS_URI, reminder);
        // A second row is inserted so that the count after the delete shows that only one row
        // went.
        resolver.insert(ShouterContract.Reminders.REMINDERS_URI, reminder);
        assertEquals("vnd.android.cursor.item/reminders", resolver.getType(first));
        assertEquals("vnd.android.cursor.dir/reminders", resolver.getType(ShouterContract.Reminders.REMINDERS_URI));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, Host.countRows(ShouterContract.Reminders.REMINDERS_URI, null));
        try {
            // first already ends in an id, so appending 3 gives a path the provider refuses with
            // IllegalArgumentException.
            resolver.insert(ContentUris.withAppendedId(first, 3), reminder);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
