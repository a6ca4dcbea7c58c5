/*
 * Shows the most recent shout log entries in one RecyclerView made of a header item, up to five
 * log rows and a "view more" item, joined by a ConcatAdapter. A CursorLoader fetches rows with
 * status 2, newest first and capped at five. LogLoaderCallbacks hands each cursor to LogAdapter
 * and reveals the "more" item once five rows come back. Each row's delete button removes that
 * entry by _id, and the options menu removes all entries after a confirmation dialog. Every
 * onCreate also starts a background pass that prunes the log table.
 */
package com.melranex.shouter.ui;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ShouterContract.ShoutLogs;
import com.melranex.shouter.util.CollapsibleAdapter;
import com.melranex.shouter.util.ConcatAdapter;
import com.melranex.shouter.util.ItemAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogActivity extends AppCompatActivity {
    /**
     * Other code reads these columns by index: 0 is _id, 1 shout, 2 time, 3 repeated and 4 status.
     * Reordering them breaks the cursor reads in LogAdapter and clearOldLogs.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "shout",
            "time",
            "repeated",
            "status"
    };
    AppSettings database;
    private Context context;
    private RecyclerView recyclerView;
    private ConcatAdapter combinedAdapter;
    private ViewHolderFactory listAdapter;
    private LogAdapter logAdapter;
    private ItemAdapter logHeaderAdapter;
    private ItemAdapter moreAdapter;
    private boolean optionsDisabled = false;

    private LogLoaderCallbacks loaderCallbacks = new LogLoaderCallbacks();
    private String filter = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that hold a non-activity context start this screen.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Keeps only the five most recent log entries.
    public static void clearOldLogs(ContentResolver contentResolver) {
        // The query and delete run on the shared thread pool executor, off the main thread. Any
        // exception from either is caught and ignored, and the task returns null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    long lastThresholdMarker = -1;
                    // Unlike the loader, this query has no status filter, so the five newest rows
                    // of every status decide the cutoff.
                    Cursor cursor = contentResolver.query(ShoutLogs.SHOUT_LOGS_URI, PROJECTION, null, null, "time DESC LIMIT 5");
                    if (cursor != null) {
                        cursor.getCount();
                        // The last row of this newest-first result is the fifth newest, or the
                        // oldest row when fewer than five exist. Its time becomes the cutoff; for
                        // example, rows at times 100, 90, 80, 70, 60 and 50 give a cutoff of 60.
                        if (cursor.moveToLast()) {
                            // Index 2 is the "time" column in PROJECTION.
                            int timeIndex = 2;
                            long timeMillis = cursor.getLong(timeIndex);
                            lastThresholdMarker = timeMillis;
                        }
                        cursor.close();
                    }
                    // An empty table leaves the marker at -1, so nothing is deleted.
                    if (lastThresholdMarker != -1) {
                        // The strict less-than keeps the cutoff row and any rows sharing its time.
                        // With the times above only the row at 50 is removed, and ties can leave
                        // more than five rows.
                        String whereClause = "time < " + lastThresholdMarker;
                        contentResolver.delete(ShoutLogs.SHOUT_LOGS_URI, whereClause, null);
                    }
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes every log row because no selection is given. The dialog arguments are not read; they
     * only let this serve as the positive-button lambda target.
     */
    private void deleteAllLogs(DialogInterface dialog, int which) {
        context.getContentResolver().delete(ShoutLogs.SHOUT_LOGS_URI, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        context = this;
        this.database = AppSettings.from(context);
        listAdapter = new ViewHolderFactory(context);
        combinedAdapter = new ConcatAdapter(listAdapter);
        // maxItems 5 caps the rows shown, whatever length the cursor has.
        logAdapter = new LogAdapter(context, 5);
        // The header's last constructor argument is 7030, or 7031 when history is enabled.
        logHeaderAdapter = new ItemAdapter(context, true, 0, 7030 + (database.isHistoryEnabled() ? 1 : 0));
        combinedAdapter.addAdapter(logHeaderAdapter);
        combinedAdapter.addAdapter(logAdapter);
        // Whether this item is shown is switched later by deliverCursor, once data arrives.
        moreAdapter = new ItemAdapter(context, false, 0, 7020);
        moreAdapter.setListener(new ItemAdapter.ItemListener<TextViewHolder>() {

            private void onMoreClicked(View view) {
                ProNotifications.openProDialog(getSupportFragmentManager());
            }

            @Override
            public void onItemCreated(int position, TextViewHolder viewHolder) {
                viewHolder.textView.setText(R.string.sgfc_view_more);
                // Tapping "view more" opens the pro dialog rather than loading more rows.
                viewHolder.textView.setOnClickListener((view) -> onMoreClicked(view));
            }

            @Override
            public void onItemBound(int position, TextViewHolder viewHolder) {

            }
        });
        combinedAdapter.addAdapter(moreAdapter);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(combinedAdapter);
        // Loader id 221 must match the id destroyed in onDestroy.
        getLoaderManager().initLoader(221, null, loaderCallbacks);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Pruning runs on every creation of the activity, including recreations.
        clearOldLogs(getContentResolver());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The loader is destroyed before the adapters are cleaned up, so no further cursor is
        // delivered to them afterwards.
        getLoaderManager().destroyLoader(221);
        combinedAdapter.cleanUp();
        listAdapter.cleanUp();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_delete_all) {
            // The bulk delete needs confirmation. Only the positive button deletes; the negative
            // button has no listener and just dismisses.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
            builder.setTitle(R.string.sgfc_delete_all);
            builder.setPositiveButton(R.string.sfc_yes, (dialog, which) -> deleteAllLogs(dialog, which));
            builder.setNegativeButton(R.string.sfc_no, null);
            builder.show();
        }
        // Both the home path and the delete-all path still return the result from super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds cursor rows to LogViewHolder rows. A maxItems of -1 means no cap; any other value
     * limits the count.
     */
    private class LogAdapter extends CollapsibleAdapter<LogViewHolder> {

        final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa, dd/MMM/yyyy", Locale.getDefault());
        final int maxItems;
        private Cursor cursor;
        /**
         * One listener instance is shared by all rows. It tells rows apart by the _id stored in
         * the button's tag.
         */
        private View.OnClickListener clickListener = (view) -> onDeleteClicked((View) view);


        public LogAdapter(Context context, int maxItems) {
            super(context, true);
            this.maxItems = maxItems;
        }

        private void onDeleteClicked(View view) {
            // The tag holds the row's _id as an Integer, set in onBindViewHolder.
            int id = (Integer) view.getTag();
            // Removes just that row, using a parameterised selection on _id.
            getContentResolver().delete(ShoutLogs.SHOUT_LOGS_URI, "_id = ?", new String[]{id + ""});
        }

        /**
         * Replaces the cursor and redraws every row. A null cursor makes getItemCount report 0.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public void onViewHolderBound(LogViewHolder holder) {
            holder.deleteButton.setOnClickListener(clickListener);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            // If the cursor cannot move to this position, the holder is left untouched.
            if (cursor.moveToPosition(position)) {
                holder.deleteButton.setTag(cursor.getInt(0));
                int repetition = cursor.getInt(3);
                StringBuilder sb = new StringBuilder();
                sb.append("\"").append(cursor.getString(1)).append("\"");
                // A repeat count above 1 is appended, so a shout of hello repeated 3 times shows
                // as "hello" * 3. A count of 1 or 0 shows only the quoted text.
                if (repetition > 1) sb.append(" * ").append(repetition);
                holder.titleView.setText(sb);
                // The time column is read as epoch milliseconds and formatted with timeFormat in
                // the default locale. The same builder is then cleared and reused to produce the
                // "at ..." line.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(cursor.getLong(2));
                sb.setLength(0);
                sb.append("at ").append(timeFormat.format(cal.getTime()));
                holder.timeView.setText(sb);
            }
        }

        @Override
        public int getItemCount() {
            // Example: with maxItems 5, a 3-row cursor gives 3 and an 8-row cursor gives 5.
            int count = cursor == null ? 0 : cursor.getCount();
            int minCount = maxItems == -1 ? count : Math.min(count, maxItems);
            return minCount;
        }

        @Override
        public long getItemId(int position) {
            // The row's _id serves as its item id. Positions the cursor cannot reach fall back to
            // super.
            if (cursor.moveToPosition(position)) {
                return cursor.getInt(0);
            }
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every log row reports the same view type, 7010.
            return 7010;
        }
    }

    private class LogLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        /**
         * The loader caps results at five, so count >= 5 holds exactly when five rows arrive. That
         * is when the "more" item becomes visible.
         */
        public void deliverCursor(Loader loader, Cursor cursor) {
            logAdapter.swapCursor(cursor);
            if (moreAdapter != null) {
                int count = cursor.getCount();
                moreAdapter.setVisible(count >= 5);
            }
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Only rows with status 2 are listed. The LIMIT is carried inside the sort order
            // string, so the query returns at most five rows.
            String selection = "status == 2";
            String sortOrder = "time DESC LIMIT 5";
            CursorLoader cursorLoader = new CursorLoader(context, ShoutLogs.SHOUT_LOGS_URI, PROJECTION, selection, null, sortOrder);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            deliverCursor(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }
}
