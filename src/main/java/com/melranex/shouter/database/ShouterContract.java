/*
 * Defines the content URIs of the app's provider tables, each one path segment under a single
 * authority, plus a one-time move of legacy silent hours into silencer service requests. The
 * nested table classes hold only URIs. rescheduleSilentHours is the only code here that reads or
 * writes data.
 */
package com.melranex.shouter.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melranex.shouter.service.ShouterIntentService;

@SuppressWarnings("WeakerAccess")
public class ShouterContract {
    /**
     * Every table URI below appends one path segment to this base, so all tables share one
     * authority.
     */
    static final Uri BASE_URI = Uri.parse("content://melranex.shouter");

    public static class Apps {
        public static final Uri APPS_URI = BASE_URI.buildUpon().appendPath("apps").build();
    }

    @Deprecated
    static class SilentHoursLegacy {
        static final Uri SILENT_HOURS_LEGACY_URI = BASE_URI.buildUpon().appendPath("silenthrs").build();
    }

    public static class SilentHours {
        public static final Uri SILENT_HOURS_URI = BASE_URI.buildUpon().appendPath("silenthours").build();

        @Deprecated
        public static void rescheduleSilentHours(Context context) {
            try {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(SilentHoursLegacy.SILENT_HOURS_LEGACY_URI, new String[]{"hour"}, null, null, null);
                int[] hrs;
                if (cursor != null) {
                    hrs = new int[cursor.getCount()];
                    if (cursor.moveToFirst()) {
                        do {
                            // Indexing by cursor position fills the array exactly, because the
                            // array was sized from the row count.
                            hrs[cursor.getPosition()] = cursor.getInt(0);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } else {
                    hrs = null;
                }
                if (hrs != null) {
                    for (int hr : hrs) {
                        context.startService(ShouterIntentService.createSilencerIntent(context, hr, 0, true));
                    }
                }
                resolver.delete(SilentHoursLegacy.SILENT_HOURS_LEGACY_URI, null, null);
            } catch (Exception ex) {
                //swallow
            }
        }
    }

    public static class ShoutLogs {
        public static final Uri SHOUT_LOGS_URI = BASE_URI.buildUpon().appendPath("shoutlogs").build();
    }

    public static class Contacts {
        public static final Uri CONTACTS_URI = BASE_URI.buildUpon().appendPath("contacts").build();
    }

    public static class Reminders {
        public static final Uri REMINDERS_URI = BASE_URI.buildUpon().appendPath("reminders").build();

    }
}
