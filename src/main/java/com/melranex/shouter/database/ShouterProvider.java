/*
 * Generic content provider over one SQLite database. The first path segment of a URI names the
 * table, and an optional second segment selects a row by _id. Query parameters switch on raw-SQL
 * handling and can suppress change notifications. Every CRUD method builds a UriParams from the
 * URI, runs the matching SQLiteDatabase operation through the shared helper, then notifies
 * observers of the URI when rows changed.
 */
package com.melranex.shouter.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ShouterProvider extends ContentProvider {

    private DatabaseHelper dbHelper;
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Database file "shdb" at schema version 6; raising the number makes onUpgrade run on
            // existing installs.
            super(context, "shdb", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS apps(package TEXT PRIMARY KEY,shout TEXT)");
            // UNIQUE(hour,day) with ON CONFLICT REPLACE keeps at most one row per weekly slot, so
            // inserting an existing slot again replaces it instead of failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS silenthours(hour INTEGER , day INTEGER , UNIQUE(hour,day) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS shoutlogs(_id INTEGER PRIMARY KEY AUTOINCREMENT , shout TEXT , action TEXT , status INTEGER DEFAULT 0 , repeated INTEGER DEFAULT 0 , time INTEGER DEFAULT 0 )");
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT , text TEXT , en INTEGER DEFAULT 0 , type INTEGER DEFAULT 0 , sttime INTEGER DEFAULT 0 )");
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts(_id INTEGER PRIMARY KEY, numids TEXT , nickname TEXT , call_denied INTEGER DEFAULT 0 , sms_denied INTEGER DEFAULT 0 )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("SHOUTER DB UPGRADE", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            // Cases fall through, so each old version runs every later step; upgrading from 3
            // creates shoutlogs, reminders and contacts. Tables are only created if missing, and
            // existing rows are left as they are.
            switch (oldVersion) {
                case 1:
                case 2:
                    db.execSQL("CREATE TABLE IF NOT EXISTS silenthours(hour INTEGER , day INTEGER , UNIQUE(hour,day) ON CONFLICT REPLACE)");
                case 3:
                    db.execSQL("CREATE TABLE IF NOT EXISTS shoutlogs(_id INTEGER PRIMARY KEY AUTOINCREMENT , shout TEXT , action TEXT , status INTEGER DEFAULT 0 , repeated INTEGER DEFAULT 0 , time INTEGER DEFAULT 0 )");
                case 4:
                    db.execSQL("CREATE TABLE IF NOT EXISTS reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT , text TEXT , en INTEGER DEFAULT 0 , type INTEGER DEFAULT 0 , sttime INTEGER DEFAULT 0 )");
                case 5:
                    db.execSQL("CREATE TABLE IF NOT EXISTS contacts(_id INTEGER PRIMARY KEY, numids TEXT , nickname TEXT , call_denied INTEGER DEFAULT 0 , sms_denied INTEGER DEFAULT 0 )");
                    break;
            }
        }
    }

    static class UriParams {
        /**
         * Used by insert and bulkInsert: the URI must have exactly one path segment, the table
         * name, and no selection applies.
         */
        UriParams(Uri uri) {
            if (uri.getPathSegments().size() != 1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            table = uri.getPathSegments().get(0);
            where = null;
            whereArgs = null;
        }

        UriParams(Uri uri, String where, String[] whereArgs) {
            // customquery=true marks the call as raw SQL and takes the selection string as that
            // SQL; customquery=increment also sets customQuery but leaves rawQuery null, a mode
            // only update uses, through buildUpdateSql.
            String customQ = uri.getQueryParameter("customquery");
            if (customQ != null) {
                if (customQ.trim().equals("true")) {
                    customQuery = true;
                    rawQuery = where;
                }
                else if (customQ.trim().equals("increment")) customQuery = true;
            }
            if (uri.getPathSegments().size() == 1) {
                table = uri.getPathSegments().get(0);
                this.where = where;
                this.whereArgs = whereArgs;
            } else if (uri.getPathSegments().size() == 2) {
                table = uri.getPathSegments().get(0);
                this.where = ("_id=" + ContentUris.parseId(uri));
                this.whereArgs = null;
            } else if (customQuery) {
                table = "";
                this.where = where;
                this.whereArgs = whereArgs;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
        public String rawQuery;
        public boolean customQuery = false;
        public final String where;
        public final String table;
        public final String[] whereArgs;

        /**
         * Values go into the SQL text unquoted, so a string value "repeated+1" becomes SET
         * repeated=repeated+1. For example, values {status=1} with where "_id=?" give "UPDATE
         * shoutlogs SET status=1 WHERE _id=?"; update binds the ? later.
         */
        public String buildUpdateSql(ContentValues values) {
            StringBuilder set = new StringBuilder(120);
            set.append("UPDATE ").append(table).append(" SET ");
            int i = 0;
            for (String key : values.keySet()) {
                set.append(i > 0 ? "," : "")
                        .append(key).append("=").append(values.get(key));
                i++;
            }
            if (!TextUtils.isEmpty(where)) set.append(" WHERE ").append(where);
            return set.toString();
        }
    }

    /**
     * Observers are notified unless the URI carries a notify parameter other than "true"; any
     * exception here is printed and ignored, so it never fails the write.
     */
    private void notifyChange(Uri uri) {
        try {
            String notify = uri.getQueryParameter("notify");
            if (notify == null || "true".equals(notify)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        UriParams params = new UriParams(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(params.table, null, value) >= 0) count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        UriParams params = new UriParams(uri, selection, selectionArgs);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count;
        try {
            // Errors from the delete are printed and reported as 0 rows, and observers are
            // notified only when rows were removed.
            count = db.delete(params.table, params.where, params.whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        UriParams params = new UriParams(uri, null, null);
        // With a null selection only a row URI gets a where clause, so single-segment URIs report
        // a directory type and two-segment URIs an item type.
        if (TextUtils.isEmpty(params.where)) {
            return "vnd.android.cursor.dir/" + params.table;
        } else {
            return "vnd.android.cursor.item/" + params.table;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UriParams params = new UriParams(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long id = db.insert(params.table, null, values);
        if (id <= 0) return null;
        Uri newUri = ContentUris.withAppendedId(uri, id);
        notifyChange(newUri);
        return newUri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UriParams params = new UriParams(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(params.table);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c;
        if (params.customQuery) {
            c = db.rawQuery(params.rawQuery, null);
        }
        else {
            c = qb.query(db, projection, params.where, params.whereArgs, null, null, sortOrder);
        }
        // Make sure that potential listeners are getting notified
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriParams params = new UriParams(uri, selection, selectionArgs);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = 0;
        try {
            if (params.customQuery) {
                // For custom updates the built SQL is compiled and the caller's selectionArgs are
                // bound as strings to its ? placeholders; an SQLException below leaves count at 0,
                // so no notification is sent.
                SQLiteStatement statement = db.compileStatement(params.buildUpdateSql(values));
                statement.bindAllArgsAsStrings(selectionArgs);
                count = statement.executeUpdateDelete();
                statement.close();
            } else {
                count = db.update(params.table, values, params.where, params.whereArgs);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        if (count > 0) notifyChange(uri);
        return count;
    }
}
