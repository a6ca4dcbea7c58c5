/*
 * Shows silent-hour data in a RecyclerView driven by HourAdapter. The data comes from a TimeLoader
 * started under loader id 222, and SilencerLoaderCallbacks passes the bucket list of each
 * HourBuckets result to the adapter. The options menu either clears every silent-hour row through
 * the content resolver or sends nine ShouterIntentService silencer requests that apply a default
 * set.
 */
package com.melranex.shouter.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.melranex.shouter.R;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.ShouterIntentService;

public class SilencerActivity extends AppCompatActivity {
    Context context;
    HourAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Created with the activity, so it is ready to pass to initLoader in onCreate.
     */
    SilencerLoaderCallbacks loaderCallbacks=new SilencerLoaderCallbacks();

    /**
     * Unlike the log and reminder screens, this intent gets no FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SilencerActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_recyclerview);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new HourAdapter(context);
        // The view holder factory and visibility are set before the adapter is attached to the
        // RecyclerView.
        adapter.setViewHolderFactory(new ViewHolderFactory(context));
        adapter.setVisible(true);
        recyclerView.setAdapter(adapter);
        // Loader id 222 must match the id passed to destroyLoader in onDestroy.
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
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_reset:
                // Deletes all silent-hour rows, with no selection and no confirmation.
                getContentResolver().delete(ShouterContract.SilentHours.SILENT_HOURS_URI, null, null);
                break;
            case R.id.menu_default:
                // Nine service starts, passing 23, then 0 through 7, as the second argument, each
                // with 0 and true. Each call sends a separate intent to the service.
                startService(ShouterIntentService.createSilencerIntent(context, 23, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 0, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 1, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 2, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 3, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 4, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 5, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 6, 0, true));
                startService(ShouterIntentService.createSilencerIntent(context, 7, 0, true));
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Every case, including home after finish, still returns the result from super.
        return super.onOptionsItemSelected(item);
    }

    private class SilencerLoaderCallbacks  implements LoaderManager.LoaderCallbacks {
        public  void deliverResult(Loader<TimeLoader.HourBuckets> loader,TimeLoader.HourBuckets data) {
            // Only the buckets field of the loaded result reaches the adapter.
            adapter.setBuckets(data.buckets);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Ignores id and args and always returns a new TimeLoader.
            return new TimeLoader(context);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            deliverResult(loader,(TimeLoader.HourBuckets) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }
}
