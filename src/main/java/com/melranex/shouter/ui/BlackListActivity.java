/*
 * Shows a header row followed by a searchable contact list, where each contact can be checked to
 * block it and given a nickname. Two loaders run side by side, each with its callback object's
 * hashCode as the loader id. The field nicknameCallbacks runs ContactLoader with the current
 * search query and fills the contact adapter, while filterCallbacks runs CallBlacklistLoader,
 * whose entries fill nicknameMap. The adapter reads back through getNickname and isChecked, which
 * use nicknameMap, and user edits go through saveBlockRecord, which updates or inserts a row under
 * the contacts URI. Which columns a check writes and which flags isChecked reads depend on
 * blockAll and mode.
 */
package com.melranex.shouter.ui;

import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.data.util.NumberNormalizer;
import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.ContactEntry;
import com.melranex.shouter.database.NumberEntry;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.util.ConcatAdapter;
import com.melranex.shouter.util.ItemAdapter;
import com.melranex.shouter.util.ResultCallback;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity where user can manage black listed numbers
 */
public class BlackListActivity extends android.support.v7.app.AppCompatActivity implements ContactAdapter.Listener {

    /**
     * Key for the mode, used both for the launch intent extra and for reading a restored state
     * bundle.
     */
    private static String EXTRA_MODE = "exmode";

    private Context context;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private ConcatAdapter headerAdapter;
    private ItemAdapter itemAdapter;
    /**
     * Holds a FilterCallbacks, which runs ContactLoader with the current query; each search
     * restarts it.
     */
    private final FilterCallbacks nicknameCallbacks = new FilterCallbacks();
    /**
     * Holds a NicknameCallbacks, which runs CallBlacklistLoader and fills nicknameMap.
     */
    private final NicknameCallbacks filterCallbacks = new NicknameCallbacks();
    /**
     * With blockAll false, mode 1 writes only call_denied and reads screenOff, and mode 2 writes
     * only sms_denied and reads headphoneOnly; any other value writes neither column and always
     * reads unchecked.
     */
    private int mode = 1;

    /**
     * Set from AppSettings in onCreate and switched by the header's mode callback; when true, a
     * check writes both denial columns.
     */
    private boolean blockAll = true;

    private ResultCallback<Boolean> modeListener = new ResultCallback<Boolean>() {

        public void applyBlockAll(Boolean value) {
            blockAll = value;
            // Redraws the contact rows so each checkbox recomputes isChecked under the new
            // setting.
            adapter.notifyDataSetChanged();
        }

        @Override public void onResult(Boolean value) {
            applyBlockAll(value);
        }
    };

    private ItemAdapter.ItemListener<BlacklistViewHolder> itemListener = new ItemAdapter.ItemListener<BlacklistViewHolder>() {
        @Override public void onItemBound(int position, BlacklistViewHolder viewHolder) {}

        @Override public void onItemCreated(int position, BlacklistViewHolder viewHolder) {
            // Each newly created header view holder gets modeListener, so it can switch blockAll.
            viewHolder.setCallback(modeListener);
        }

    };

    public static Intent createIntent(Context context, int mode) {
        Intent mIntent = new Intent(context, BlackListActivity.class);
        mIntent.putExtra(EXTRA_MODE, mode);
        return mIntent;
    }

    /**
     * Search text for ContactLoader; it is read only when that loader is created or restarted, and
     * stays null until the first search.
     */
    private String query;

    private void onNicknameConfirmed(final EditText nicknameEt, final NumberEntry entry, DialogInterface dialog, int which) {
        final String nickname = nicknameEt.getText().toString();
        // Passes the contact's current checked state, so renaming leaves its block flags
        // unchanged.
        saveBlockRecord(entry, isChecked(entry), nickname);
    }

    private void saveBlockRecord(NumberEntry entry, boolean deny, String name) {

        ContentValues cv = new ContentValues();
        JSONArray numberArray = new JSONArray();
        // Each number is normalized and prefixed, so a contact with two numbers yields a JSON
        // array of two "nid_" strings.
        for (String number : entry.numbers)
            numberArray.put("nid_" + new NumberNormalizer().normalize(number));

        cv.put("_id", entry.contactId);
        cv.put("numids", numberArray.toString());
        // With blockAll, one check sets both call_denied and sms_denied; otherwise only the mode's
        // column is put, so an update leaves the other column as it was.
        if (blockAll) {
            cv.put("call_denied", deny ? 1 : 0);
            cv.put("sms_denied", deny ? 1 : 0);
        } else if (mode == 1) {
            cv.put("call_denied", deny ? 1 : 0);
        } else if (mode == 2) {
            cv.put("sms_denied", deny ? 1 : 0);
        }
        // A null or empty nickname is stored as SQL NULL rather than as an empty string.
        if (TextUtils.isEmpty(name))
            cv.putNull("nickname");
        else
            cv.put("nickname", name);

        // Try to update nick name for number
        int affected = getContentResolver().update(ShouterContract.Contacts.CONTACTS_URI, cv, "_id = ?",
                new String[] {String.valueOf(entry.contactId)});
        // Update-then-insert: a contact that has no row yet gets a new one with the same values,
        // including its _id.
        if (affected == 0)
            getContentResolver().insert(ShouterContract.Contacts.CONTACTS_URI, cv);

    }

    @Override public void onContactClick(final NumberEntry entry) {

        android.support.v7.app.AlertDialog.Builder mDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);

        // Set dialog texts for add/edit nickname case
        mDialogBuilder.setTitle(context.getString(R.string.give_nickname_for_T, entry.name));

        FrameLayout container = new FrameLayout(context);
        final EditText nicknameEt = new EditText(context);
        // Prefilled with the stored nickname, with the cursor placed at the end of it.
        nicknameEt.setText(getNickname(entry));
        nicknameEt.setSelection(nicknameEt.getText().length());
        // The EditText is wrapped in a FrameLayout because its margins only take effect through a
        // parent layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.padding_def);
        params.setMargins(margin, margin, margin, margin);
        nicknameEt.setLayoutParams(params);
        container.addView(nicknameEt);

        mDialogBuilder.setView(container);

        mDialogBuilder.setPositiveButton(R.string.sfc_done, (dialog, which) -> onNicknameConfirmed(nicknameEt, entry, dialog, which));
        // Cancel has no listener, so the dialog closes without saving.
        mDialogBuilder.setNegativeButton(R.string.sfc_cancel, null);
        mDialogBuilder.show();
    }

    @Override public void onContactChecked(NumberEntry entry, boolean isChecked) {
        // Keeps the stored nickname, so toggling the checkbox does not erase it.
        saveBlockRecord(entry, isChecked, getNickname(entry));
    }

    @Override public String getNickname(NumberEntry entry) {
        ContactEntry cache = nicknameMap.get(entry.contactId);
        return cache == null ? null : cache.name;
    }

    @Override public boolean isChecked(NumberEntry entry) {
        if (filterCallbacks == null)
            return false;

        // A contact with no blacklist entry, or any contact before the blacklist loads, counts as
        // unchecked.
        ContactEntry cache = nicknameMap.get(entry.contactId);
        if (cache == null)
            return false;

        boolean isChecked = false;
        // With blockAll, either flag checks the box; otherwise mode 1 reads screenOff and mode 2
        // reads headphoneOnly.
        if (blockAll)
            isChecked = cache.screenOff || cache.headphoneOnly;
        else if (mode == 1)
            isChecked = cache.screenOff;
        else if (mode == 2)
            isChecked = cache.headphoneOnly;
        return isChecked;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_recyclerview);

        // Set toolbar up navigation
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // When there is no saved state, the launch extras are read instead; mode defaults to 1
        // when the key is absent.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        mode = savedInstanceState.getInt(EXTRA_MODE, 1);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        blockAll = AppSettings.from(context).isAlwaysTrue();

        // The header adapter is added first and the contacts after it, so the header row sits at
        // the top of the one RecyclerView.
        headerAdapter = new ConcatAdapter(new ViewHolderFactory(context));
        headerAdapter.addAdapter(itemAdapter = new ItemAdapter(context, true, 0, 7110).setListener(itemListener));
        headerAdapter.addAdapter(adapter = new ContactAdapter(context, true, this));
        recyclerView.setAdapter(headerAdapter);

        // Retrieve all contacts
        getLoaderManager().initLoader(nicknameCallbacks.hashCode(), null, nicknameCallbacks);
        // Loader ids are the callback objects' hash codes, so onDestroy and the search restart
        // must use these same final objects to reach the same loaders.
        getLoaderManager().initLoader(filterCallbacks.hashCode(), null, filterCallbacks);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blacklist, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        if (null != searchMenuItem) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();

            if (null != searchView) {
                searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
                    private void search(String newText) {
                        query = newText;
                        // Restarting builds a new ContactLoader that reads the updated query; the
                        // blacklist loader is left running as it is.
                        getLoaderManager().restartLoader(nicknameCallbacks.hashCode(), null, nicknameCallbacks);
                    }

                    @Override public boolean onQueryTextChange(String newText) {
                        search(newText);
                        return true;
                    }

                    @Override public boolean onQueryTextSubmit(String query) {
                        search(query);
                        return true;
                    }

                });
            }
        }
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Destroys the loaders by the same hashCode ids that onCreate used to start them.
        getLoaderManager().destroyLoader(nicknameCallbacks.hashCode());
        getLoaderManager().destroyLoader(filterCallbacks.hashCode());
    }

    /** Blacklist entries by contact id; empty until the blacklist loads, as the contacts may load first */
    private Map<Long, ContactEntry> nicknameMap = Collections.emptyMap();

    private class NicknameCallbacks implements LoaderManager.LoaderCallbacks {

        public void onNicknamesLoaded(Loader<CallBlacklistLoader.BlacklistResult> loader, CallBlacklistLoader.BlacklistResult data) {
            // Replacing the map and redrawing lets rows that appeared before the blacklist loaded
            // pick up their nicknames and checked states.
            nicknameMap = data.entries;
            Log.d("nickname", "BlacklistCallback.onLoadFinished");
            adapter.notifyDataSetChanged();
        }

        @Override
        public Loader<CallBlacklistLoader.BlacklistResult> onCreateLoader(int id, Bundle args) {
            return new CallBlacklistLoader(context);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onNicknamesLoaded(loader, (CallBlacklistLoader.BlacklistResult) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {}
    }

    private class FilterCallbacks implements LoaderManager.LoaderCallbacks {

        public void onFilteredLoaded(Loader<ContactLoader.ContactResult> loader, ContactLoader.ContactResult data) {
            // Only the contact list is replaced; each row's nickname and checked state are still
            // read from nicknameMap.
            adapter.setContacts(data.contacts);
        }

        @Override
        public Loader<ContactLoader.ContactResult> onCreateLoader(int id, Bundle args) {
            // query is read only here, so a new search takes effect only after the loader is
            // restarted.
            return new ContactLoader(context, query);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onFilteredLoaded(loader, (ContactLoader.ContactResult) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
