/*
 * Shows a selectable list of installed apps. The ListView is backed by one adapter made of two
 * section adapters, a search section and a header section. A loader with id 201 and a LoadAppsTask
 * on a background thread supply the data. The menu can delete every AppTable row, or send all
 * loaded package names to ShouterIntentService in one select request. getApps is the one
 * synchronized way in which other code reads the shared apps list.
 */
package com.melranex.shouter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import com.melranex.shouter.database.AppTable;
import com.melranex.shouter.service.ServiceListener;
import com.melranex.shouter.service.ShouterIntentService;

import java.util.ArrayList;
import java.util.List;

public class AppSelectionActivity extends Activity
{

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-activity Context, such as a
     * service or receiver.
     */
    public static Intent newIntent(Context c) {
        Intent i = new Intent(c, AppSelectionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Reads whatever getApps holds right now, so an empty list sends an empty package list. The
     * menu passes true for "select all" and false for "select all without content" as the fourth
     * argument.
     */
    private void selectAll(final boolean onlySelectedContent) {
        List<ApplicationInfo> l = getApps();
        final ArrayList<String> packages = new ArrayList<String>(l.size());
        for (ApplicationInfo i : l) {
            packages.add(i.packageName);
        }
        startService(ShouterIntentService.newSelectAppsIntent(this, packages, true, onlySelectedContent));
    }

    /**
     * A null selection matches every row, so this clears the whole table behind
     * AppTable.CONTENT_URI through the content resolver.
     */
    private void deleteAll() {
        getContentResolver().delete(AppTable.CONTENT_URI, null, null);
    }

    public boolean allSelected = false;
    /**
     * Both branches pass the negation of allSelected to the first section and the search section;
     * with allSelected false, each gets true.
     */
    final void toggleAll() {
        if (allSelected) {
            firstSectionAdapter.a(false);
            searchSection.a(false);
        }
        else {
            firstSectionAdapter.a(true);
            searchSection.a(true);
        }
    }

    PackageManager packageManager;
    PackageItemInfo.DisplayNameComparator nameComparator;
    ProgressDialog progressDialog;

    /**
     * Starts empty with room for 50 entries; it stays empty until the background load fills it.
     */
    List apps = new ArrayList(50);

    AppLoaderCallbacks loaderCallbacks = new AppLoaderCallbacks(this);

    Runnable loadAppsTask = new LoadAppsTask(this);

    com.a.a.b selectionListener = new SelectionListener(this);

    com.a.a.c adapter;
    ListView listView;

    com.a.a.e firstSectionAdapter;
    HeaderSection headerSection;
    SearchSection searchSection;
    com.a.a.e secondSectionAdapter;
    ServiceListener firstListener = new FirstServiceListener(this);
    ServiceListener secondListener = new FirstSection(this);
    ServiceListener thirdListener = new SecondSection(this);

    /**
     * Locks on the activity instance, which the background loading thread and the UI thread both
     * reach.
     */
    public synchronized List getApps() { return apps; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);

        packageManager = getPackageManager();
        nameComparator = new PackageItemInfo.DisplayNameComparator(packageManager);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sfc_loading));
        progressDialog.setCancelable(false);

        adapter = new com.a.a.c(this);

        // Both section adapters share selectionListener, so a selection in either one reaches the
        // same handler.
        firstSectionAdapter = new com.a.a.e(this, 1, selectionListener, true);

        secondSectionAdapter = new com.a.a.e(this, 2, selectionListener, true);

        headerSection = new HeaderSection(this);

        searchSection = new SearchSection(this);

        adapter.a(firstSectionAdapter);
        adapter.a(searchSection);
        adapter.a(secondSectionAdapter);
        adapter.a(headerSection);

        listView = (ListView) findViewById(R.id.list);

        listView.setAdapter(adapter);

        // Id 201 must match the destroyLoader call in onDestroy. initLoader reuses an existing
        // loader with that id rather than creating a second one.
        getLoaderManager().initLoader(201, null, loaderCallbacks);

        ActionBar ab = getActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Starts only after the adapter and loader are set up, and keeps the app loading off the
        // main thread.
        new Thread(loadAppsTask).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appselect, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        menuItem.setOnActionExpandListener(new SearchExpandListener(this));
        // The action view can be null when the item has no SearchView, and this check avoids
        // casting and calling on null.
        if (menuItem.getActionView() != null) {
            ((SearchView) menuItem.getActionView()).setOnQueryTextListener(new SearchQueryListener(this));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        getLoaderManager().destroyLoader(201);
        adapter.a();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            finish();
        else if (id == R.id.menu_delete_all)
            deleteAll();
        else if (id == R.id.menu_select_all_no_content)
            selectAll(false);
        else if (id == R.id.menu_select_all)
            selectAll(true);
        // Each branch falls through to the base implementation, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
