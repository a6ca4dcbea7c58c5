/*
 * Lists silence entries from loader 222 through a SilencerAdapter, using the same
 * activity_selection layout as the app list. The menu either deletes every SilencedTable row or
 * sends nine silence requests to ShouterIntentService.
 */
package com.melranex.shouter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melranex.shouter.database.SilencedTable;
import com.melranex.shouter.service.ShouterIntentService;

public class SilencerActivity extends Activity {

    /**
     * Unlike AppSelectionActivity, this adds no FLAG_ACTIVITY_NEW_TASK, so a caller outside an
     * activity would have to add it.
     */
    public static Intent newIntent(Context c) {
        return new Intent(c, SilencerActivity.class);
    }

    ListView listView;
    Context context;
    SilencerAdapter adapter;

    SilencerLoaderCallbacks loaderCallbacks = new SilencerLoaderCallbacks(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the activity itself, used for the adapter and for building the service intents.
        context = this;
        setContentView(R.layout.activity_selection);

        ActionBar ab = getActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list);
        adapter = new SilencerAdapter(context);
        adapter.setActive(true);

        listView.setAdapter(adapter);
        // Id 222 must match the destroyLoader call in onDestroy.
        getLoaderManager().initLoader(222, null, loaderCallbacks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.silent, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        getLoaderManager().destroyLoader(222);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_reset:
                // A null selection deletes every row under SilencedTable.CONTENT_URI.
                getContentResolver().delete(SilencedTable.CONTENT_URI, null, null);
                break;
            case R.id.menu_default:
                // Sends nine separate service starts, one intent each, with first arguments 23
                // then 0 through 7, and 0 and true for the other two every time.
                startService(ShouterIntentService.newSilenceIntent(context, 23, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 0, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 1, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 2, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 3, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 4, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 5, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 6, 0, true));
                startService(ShouterIntentService.newSilenceIntent(context, 7, 0, true));
                break;
            default:
                break;
        }
        // Every case reaches the base implementation, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

}
