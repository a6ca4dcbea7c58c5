/*
 * Reads every silent-hour row on a background thread and groups the hours by day into an array of
 * lists, the shape that HourAdapter.setBuckets takes. The observer registered here watches the
 * silent-hours URI and its descendant URIs.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.util.ContentLoader;
import com.melranex.shouter.util.LoaderResult;

import java.util.ArrayList;

class TimeLoader extends ContentLoader {

    final static private String[] PROJECTION = new String[] {"day", "hour"};

    class HourBuckets extends LoaderResult {
        /**
         * The stored day value is used directly as the index, so it must be 0 to 7. Each list
         * starts with room for six hours.
         */
        ArrayList<Integer>[] buckets = new ArrayList[8];

        HourBuckets() {
            for (int i = 0; i < buckets.length; i++) {
                buckets[i] = new ArrayList<>(6);
            }
        }

        @Override
        protected void release() {

        }

        @Override
        protected boolean isRetained() {
            return false;
        }
    }

    public TimeLoader(Context context) {
        super(context);
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        context.getContentResolver().registerContentObserver(ShouterContract.SilentHours.SILENT_HOURS_URI, true, observer);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public Object loadInBackground() {
        return loadHours();
    }

    public HourBuckets loadHours() {

        // Sorting by hour ascending leaves each day's list in ascending order.
        Cursor cursor = context.getContentResolver().query(ShouterContract.SilentHours.SILENT_HOURS_URI, PROJECTION, null, null, "hour asc");
        HourBuckets result = new HourBuckets();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int day = cursor.getInt(0);
                int hour = cursor.getInt(1);
                // A day value outside 0 to 7 throws ArrayIndexOutOfBoundsException here.
                result.buckets[day].add(hour);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }
}
