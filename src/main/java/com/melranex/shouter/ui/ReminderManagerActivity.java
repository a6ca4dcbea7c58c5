/*
 * Lists every stored reminder under a header item in a RecyclerView built from a ConcatAdapter,
 * newest _id first. A CursorLoader with id 223 feeds ReminderLoaderCallbacks, which swaps each new
 * cursor into ReminderAdapter. Each row turns its cursor data into a Reminder object and keeps it
 * in the view tags. The icon button toggles the reminder's alarm or, once the reminder has
 * expired, opens ReminderDialogFragment; tapping the row itself always opens that dialog. The
 * options menu deletes every reminder after a confirmation.
 */
package com.melranex.shouter.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ShouterContract.Reminders;
import com.melranex.shouter.util.CollapsibleAdapter;
import com.melranex.shouter.util.ConcatAdapter;
import com.melranex.shouter.util.ItemAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderManagerActivity extends AppCompatActivity {
    /**
     * These columns are read by Reminder's cursor constructor, and _id at index 0 is also read
     * directly for item ids.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "en",
            "text",
            "type",
            "sttime"
    };
    private AppSettings database;
    private Context context;
    private RecyclerView recyclerView;
    private ConcatAdapter combinedAdapter;
    private ViewHolderFactory listAdapter;
    private ReminderAdapter reminderAdapter;
    private ItemAdapter headerAdapter;
    private ReminderLoaderCallbacks loaderCallbacks = new ReminderLoaderCallbacks();

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this screen be started from a non-activity context.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ReminderManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Deletes every reminder row because no selection is given. The dialog arguments are not read;
     * they only let this serve as the positive-button lambda target.
     */
    private void deleteAllReminders(DialogInterface dialog, int which) {
        context.getContentResolver().delete(Reminders.REMINDERS_URI, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        context = this;
        this.database = AppSettings.from(context);
        listAdapter = new ViewHolderFactory(context);
        combinedAdapter = new ConcatAdapter(listAdapter);
        // maxItems -1 turns off the cap, so all loaded reminders are shown.
        reminderAdapter = new ReminderAdapter(context, -1);
        headerAdapter = new ItemAdapter(context, true, 0, 7090);
        combinedAdapter.addAdapter(headerAdapter);
        combinedAdapter.addAdapter(reminderAdapter);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(combinedAdapter);
        // Loader id 223 must match the id destroyed in onDestroy.
        getLoaderManager().initLoader(223, null, loaderCallbacks);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the log screen's menu, so the delete-all item id is the same one checked in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.logs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        getLoaderManager().destroyLoader(223);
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
            // The bulk delete needs confirmation. The negative button has no listener and only
            // dismisses.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
            builder.setTitle(R.string.sgfc_delete_all);
            builder.setPositiveButton(R.string.sfc_yes, (dialog, which) -> deleteAllReminders(dialog, which));
            builder.setNegativeButton(R.string.sfc_no, null);
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Same count and id logic as the log adapter, but each row is rebuilt as a Reminder. Its icon
     * reflects whether the reminder has expired and whether it is enabled.
     */
    private class ReminderAdapter extends CollapsibleAdapter<LogViewHolder> {

        final SimpleDateFormat dateFormat;
        final int maxItems;
        private Cursor cursor;
        private View.OnClickListener toggleListener = (View v) -> onToggleClicked(v);
        /**
         * onViewHolderBound attaches this listener to the whole row. It opens the reminder dialog
         * and deletes nothing itself.
         */
        private View.OnClickListener deleteListener = (View v) -> onDeleteClicked(v);

        public ReminderAdapter(Context context, int maxItems) {
            super(context, true);
            dateFormat = new SimpleDateFormat("h:mm aa, dd/MMM/yyyy EEEE", Locale.getDefault());
            this.maxItems = maxItems;
        }

        private void onDeleteClicked(View view) {
            // The tag is the Reminder set in onBindViewHolder.
            Reminder reminder = (Reminder) view.getTag();
            ReminderDialogFragment.newInstance(getSupportFragmentManager(), reminder);
        }

        // Expired reminders open the dialog; others toggle their alarm.
        private void onToggleClicked(View view) {
            Reminder reminder = (Reminder) view.getTag();
            // Expiry is checked again at click time. For example, a reminder due in one minute and
            // tapped two minutes later opens the dialog, even though its icon still shows an
            // alarm.
            if (!(reminder.getNextOccurrence() <= System.currentTimeMillis())) {
                // The flag is flipped on the Reminder held in the tag and then persisted by save.
                // The row's icon is not redrawn here.
                reminder.enabled = !reminder.enabled;
                reminder.save(context);
            } else {
                ReminderDialogFragment.newInstance(getSupportFragmentManager(), reminder);
            }
        }

        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public void onViewHolderBound(LogViewHolder holder) {
            // The icon button gets the toggle listener and the full row gets the dialog listener.
            // Both read the same Reminder tag.
            holder.deleteButton.setOnClickListener(toggleListener);
            holder.itemView.setOnClickListener(deleteListener);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            if (cursor.moveToPosition(position)) {
                Reminder reminder = new Reminder(cursor);
                long nextOccurrence = reminder.getNextOccurrence();
                // A reminder counts as expired when its next occurrence is now or earlier.
                boolean expired = nextOccurrence <= System.currentTimeMillis();
                // Expired rows show an edit icon. Other rows show alarm on or alarm off, depending
                // on enabled.
                holder.deleteButton.setImageResource(expired ? R.drawable.ic_action_edit : reminder.enabled ? R.drawable.ic_action_alarm_on : R.drawable.ic_action_alarm_off);
                holder.deleteButton.setTag(reminder);
                holder.itemView.setTag(reminder);
                StringBuilder sb = new StringBuilder();
                sb.append("\"").append(reminder.text).append("\"");
                holder.titleView.setText(sb);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(nextOccurrence);
                sb.setLength(0);
                // Expired rows show only "Expired". Other rows show "Next announcement at" with
                // the formatted date and weekday name on the next line.
                sb.append(expired ? "Expired" : ("Next announcement at" + "\n" + dateFormat.format(cal.getTime())));
                holder.timeView.setText(sb);
            }
        }

        @Override
        public int getItemCount() {
            // maxItems is -1 here, so the count equals the cursor's row count, or 0 before any
            // cursor arrives.
            int count = cursor == null ? 0 : cursor.getCount();
            int minCount = maxItems == -1 ? count : Math.min(count, maxItems);
            return minCount;
        }

        @Override
        public long getItemId(int position) {
            if (cursor.moveToPosition(position)) {
                return cursor.getInt(0);
            }
            return super.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every reminder row uses view type 7010, the same value LogActivity uses.
            return 7010;
        }
    }

    private class ReminderLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        public void deliverCursor(Loader loader, Cursor cursor) {
            reminderAdapter.swapCursor(cursor);

        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // No selection is passed, so all reminders load regardless of state, sorted by
            // descending _id.
            String sortOrder = "_id DESC";
            CursorLoader cursorLoader = new CursorLoader(context, Reminders.REMINDERS_URI, PROJECTION, null, null, sortOrder);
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
