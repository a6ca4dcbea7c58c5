package com.melranex.shouter.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.melranex.shouter.database.ShouterContract;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads package/shout pairs from the apps content URI. It reloads when that URI or any descendant
 * changes.
 */
public class PackageShoutLoader extends AsyncTaskLoader {
    Context context;
    final ForceLoadContentObserver observer;
    final Uri uri;
    final String packageName;
    List<PackageEntry> entries;

    public class PackageEntry {
        public final String packageName;
        public final boolean shout;
        public PackageEntry(String packageName, boolean shout) {
            this.packageName=packageName;
            this.shout=shout;
        }
    }


    public PackageShoutLoader(Context context) {
        this(context, null);
    }

    /**
     * packagePattern is stored, but loadEntries queries every row.
     */
    public PackageShoutLoader(Context context, String packagePattern) {
        super(context);
        this.context=context;
        observer = new ForceLoadContentObserver();
        uri= ShouterContract.Apps.APPS_URI;
        this.packageName=packagePattern;
    }

    /**
     * A row counts as shouting only when its shout column is exactly 1. A null cursor gives an
     * empty list, never null. The observer is re-registered after each load.
     */
    public List<PackageEntry> loadEntries() {
        Cursor cursor = context.getContentResolver().query(ShouterContract.Apps.APPS_URI,
                new String[]{"package", "shout"},
                null, null, null );
        List<PackageEntry> entries;
        if(cursor!=null) {
            entries=new ArrayList<>(cursor.getCount());
            if(cursor.moveToFirst()) {
                do {
                    entries.add(new PackageEntry(cursor.getString(0),cursor.getInt(1)==1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            entries=new ArrayList<>(0);
        }
        reregisterObserver(observer);
        return entries;
    }

    void reregisterObserver(ContentObserver observer) {
        // Unregistering first keeps the observer registered only once, even though every load
        // calls this method.
        context.getContentResolver().unregisterContentObserver(observer);
        context.getContentResolver().registerContentObserver(
                uri, true, observer);
    }

    /* Runs on the UI thread */
    public void setEntries(List<PackageEntry> entries) {
        // After a reset the result is discarded and cleared instead of delivered.
        if (isReset()) {
            if (entries != null) {
                entries.clear();
            }
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List<PackageEntry> oldEntries = this.entries;
        this.entries = entries;

        if (isStarted()) {
            // If the Loader is in a started state, have the super class deliver the
            // results to the client.
            super.deliverResult(entries);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldEntries != null && oldEntries != entries) {
            oldEntries.clear();
        }
    }

    public void clearEntries(List<PackageEntry> entries) {
        if (entries!=null) entries.clear();
    }

    /**
     * Delivery goes through setEntries, so the retained list is swapped and the old one cleared.
     */
    @Override public void deliverResult(Object arg) {
        setEntries((List<PackageEntry>)arg);
    }

    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);

        writer.print(prefix); writer.print("mCursor="); writer.println(entries);
        writer.print(prefix); writer.print("mContentChanged=");
    }

    /* Runs on a worker thread */
    @Override public Object loadInBackground() {
        List<PackageEntry> entries = loadEntries();
        return entries;
    }

    /**
     * A cancelled load's result was never delivered, so it is cleared here.
     */
    @Override public void onCanceled(Object entries) {
        clearEntries((List<PackageEntry> )entries);
    }

    /**
     * Starts an asynchronous load of the package list data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override protected void onStartLoading() {
        // Redeliver the cached list right away, before any reload.
        if (entries != null) {
            setEntries(entries);
        }

        if (takeContentChanged() || entries == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        context.getContentResolver().unregisterContentObserver(observer);

        if (entries != null) {
            entries.clear();
        }
        // Nulling the list makes the next onStartLoading force a fresh load.
        entries=null;
    }
}
