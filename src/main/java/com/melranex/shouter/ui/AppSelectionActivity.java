/*
 * Hosts a two-page app picker whose fragments register with the activity as listeners instead of
 * loading data themselves. In onCreate, loader 201 builds the PackageShoutLoader entries and
 * passes them to the app listeners. A background thread reads the installed applications, sorts
 * them by display name into installedApps, and then calls the same listeners with null once that
 * list is ready. Text typed into the action-bar SearchView goes to the search listeners, and the
 * three Mapper fields give cached lookups of app info, labels and icons. Menu actions either
 * delete every row under the apps URI or send the installed package names to ShouterIntentService.
 */
package com.melranex.shouter.ui;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.ShouterIntentService;
import com.melranex.shouter.util.Mapper;
import com.melranex.shouter.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppSelectionActivity extends android.support.v7.app.AppCompatActivity {

    private ViewPager pager;
    private TextView allTab;
    private TextView selectedTab;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;

    private Context context;
    private AppListCallbacks loaderCallbacks = new AppListCallbacks();
    /**
     * Kept in registration order; each listener is called on the main thread, once with the
     * loader's entries and once with null when installedApps is ready.
     */
    private final List<ResultCallback<List<PackageShoutLoader.PackageEntry>>> appListeners = new ArrayList<>(2);
    /**
     * Receives every change of the search text, including the empty string sent when search
     * collapses.
     */
    private final List<ResultCallback<String>> searchListeners = new ArrayList<>(2);

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * True while the search action view is expanded; onBackPressed checks it to close search
     * before leaving.
     */
    private boolean searchActive = false;
    private PackageManager packageManager;
    /**
     * Filled by loadAppsTask on a background thread and empty until then, so getInstalledApps
     * returns no apps before the scan finishes.
     */
    private List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>(50);
    /**
     * Created in onCreate from the PackageManager; loadAppsTask sorts with it, so it must exist
     * before that thread starts.
     */
    private PackageItemInfo.DisplayNameComparator nameComparator;

    public static Intent createIntent(Context context) {
        Intent mIntent = new Intent(context, AppSelectionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-activity context such
        // as a service.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return mIntent;
    }

    /**
     * Listener for viewpager which is used for tab control
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // A swipe reaches here with the page already current, so selectTab only restyles the
            // tabs.
            selectTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Load apps in background thread and dismiss progressdialog in main thread
     */
    private Runnable loadAppsTask = new Runnable() {

        private int compareApps(ApplicationInfo lhs, ApplicationInfo rhs) {
            return nameComparator.compare(lhs, rhs);
        }

        // A null result tells listeners that installedApps is ready, unlike the entry list that
        // AppListCallbacks passes; this runs on the main thread so the dialog can be dismissed.
        private void finishLoading() {
            for (ResultCallback<List<PackageShoutLoader.PackageEntry>> mCallback : appListeners) {
                mCallback.onResult(null);
            }
            progressDialog.dismiss();
        }

        private void showProgress() {
            progressDialog.show();
        }

        @Override
        public void run() {
            // Dialogs must be shown from the main thread; progressDialog is created in onCreate
            // before this thread starts, so it is set here.
            runOnUiThread(() -> showProgress());

            // Load apps
            List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);

            // Sort by display name
            Collections.sort(apps, (lhs, rhs) -> compareApps(lhs, rhs));

            // Save received apps
            installedApps.clear();
            // The shared list is refilled in place rather than reassigned, so a reference already
            // returned by getInstalledApps sees the new contents.
            installedApps.addAll(apps);

            // Dismiss progress dialog
            runOnUiThread(() -> finishLoading());

        }

    };

    /** Cached lookup of app info by package name */
    Mapper<String, ApplicationInfo> appInfoByPackage = new Mapper<String, ApplicationInfo>() {

        private HashMap<String, ApplicationInfo> cache;

        // Found infos are cached by package name; an unknown package returns null and is not
        // cached, so a later call asks the PackageManager again.
        @Override public ApplicationInfo apply(String packageName) {

            // Lazy initialize
            if (cache == null)
                cache = new HashMap<>();

            ApplicationInfo info = cache.get(packageName);
            if (info == null) {
                try {
                    info = packageManager.getApplicationInfo(packageName, 0);
                    cache.put(packageName, info);
                } catch (PackageManager.NameNotFoundException e) {
                    info = null;
                }
            }

            return info;
        }
    };

    /** Cached lookup of app label by application info */
    Mapper<ApplicationInfo, String> labelCache = new Mapper<ApplicationInfo, String>() {

        private HashMap<ApplicationInfo, String> cache;

        // Same pattern keyed by the ApplicationInfo object: the first label loaded is kept, while
        // a failed load returns null and is retried on the next call.
        @Override public String apply(ApplicationInfo info) {
            if (cache == null)
                cache = new HashMap<>();

            String label = cache.get(info);

            if (label == null) {
                try {
                    label = info.loadLabel(packageManager).toString();
                    cache.put(info, label);
                } catch (Exception ex) {
                    label = null;
                }
            }

            return label;
        }
    };

    /**
     * ApplicationInfo icon cache
     */
    Mapper<ApplicationInfo, Drawable> iconCache = new Mapper<ApplicationInfo, Drawable>() {

        // Weak references let the garbage collector reclaim icons that nothing else holds; the map
        // entry stays but then yields null.
        HashMap<ApplicationInfo, WeakReference<Drawable>> cache;

        @Override public Drawable apply(ApplicationInfo info) {

            // Lazy initialize
            if (cache == null)
                cache = new HashMap<>();

            Drawable found = null;
            WeakReference<Drawable> cacheRef = cache.get(info);

            // A cleared reference falls through to loadIcon, which reloads the icon and overwrites
            // the stale entry.
            if (cacheRef != null && cacheRef.get() != null) {
                found = cacheRef.get();
            } else {
                try {
                    found = info.loadIcon(packageManager);
                    cache.put(info, new WeakReference<>(found));
                } catch (Exception e) {
                    found = null;
                }
            }

            return found;
        }
    };

    @Override
    public void onBackPressed() {
        // While search is open, Back iconifies the search view instead of finishing the activity.
        if (searchActive) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed_viewpager);

        context = this;
        packageManager = context.getPackageManager();
        nameComparator = new PackageItemInfo.DisplayNameComparator(packageManager);

        // Show an waiting dialog while loading
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the dialog stays up until finishLoading or onDestroy dismisses it.
        progressDialog.setMessage(getString(R.string.sfc_loading));
        progressDialog.setCancelable(false);

        // Prep viewpager and tabs
        pagerAdapter = new AppPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        allTab = (TextView) findViewById(R.id.tab_one);
        selectedTab = (TextView) findViewById(R.id.tab_two);

        allTab.setText(getString(R.string.sfc_all).toUpperCase());
        selectedTab.setText(getString(R.string.sfc_selected).toUpperCase());

        pager.setAdapter(pagerAdapter);

        // Start loader for the app entries
        getLoaderManager().initLoader(201, null, loaderCallbacks);

        // Set toolbar up navigation
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The installed-app scan runs off the main thread; it starts only after nameComparator and
        // progressDialog are set, because the task uses both.
        new Thread(loadAppsTask).start();

        // Set tab on click listeners
        allTab.setOnClickListener(v -> onAllTabClick(v));
        selectedTab.setOnClickListener(v -> onSelectedTabClick(v));

        // Register viewpager page on select listener
        pager.addOnPageChangeListener(pageChangeListener);

        // Highlights the first tab at start; the pager is already on page 0, so no page change
        // happens.
        selectTab(0);
    }

    private void onSelectedTabClick(View v) {
        selectTab(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appselect, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                searchActive = true;
                return true;
            }

            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                if (searchView != null) {
                    // Clearing the text tells every search listener, through onQueryTextChange,
                    // that the query is now empty; the submit that follows reaches
                    // onQueryTextSubmit, which returns false.
                    searchView.setQuery("", true);
                }
                return true;
            }
        });

        searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);

        // Turning off iconified-by-default keeps the text field expanded inside the action view
        // instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override public boolean onQueryTextChange(String newText) {
                    // Each change is forwarded unchanged; any filtering is done by the listeners.
                    for (ResultCallback<String> mCallback : searchListeners)
                        mCallback.onResult(newText);
                    return true;
                }

            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void deleteAllBlocked() {
        // Passing no selection and no arguments targets every row under the apps URI.
        getContentResolver().delete(ShouterContract.Apps.APPS_URI, null, null);
    }

    private void onAllTabClick(View v) {
        selectTab(0);
    }

    private void selectTab(int index) {
        // The guard ends recursion: setCurrentItem fires onPageSelected, which calls back here
        // with the page already current and goes no further.
        if (pager.getCurrentItem() != index)
            pager.setCurrentItem(index);

        // Example: index 0 shows tab_one_selector, and the next line, since index is not 1, hides
        // tab_two_selector; index 1 swaps the two.
        findViewById(index == 0 ? R.id.tab_one_selector : R.id.tab_two_selector).setVisibility(View.VISIBLE);
        findViewById(index == 1 ? R.id.tab_one_selector : R.id.tab_two_selector).setVisibility(View.INVISIBLE);
        // The selected tab label is fully opaque and the other is dimmed to 70%.
        allTab.setAlpha(index == 0 ? 1.0f : 0.7f);
        selectedTab.setAlpha(index == 1 ? 1.0f : 0.7f);
    }

    @Override
    protected void onDestroy() {
        // Uses the same id, 201, that onCreate passed to initLoader.
        getLoaderManager().destroyLoader(201);
        pager.removeOnPageChangeListener(pageChangeListener);
        // Dismissing here keeps the dialog window from outliving the activity if the scan is still
        // running.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_delete_all) {
            deleteAllBlocked();
            return true;
        } else if (itemId == R.id.menu_select_all_no_content) {
            startSelectAll(false);
            return true;
        } else if (itemId == R.id.menu_select_all) {
            startSelectAll(true);
            return true;
        } else if (itemId == R.id.menu_search) {
            android.support.v4.view.MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends whatever installedApps holds at that moment, so an empty package list goes out if the
     * background scan has not finished. The boolean is passed through as the service's content
     * argument, next to a fixed true.
     */
    private void startSelectAll(boolean content) {

        // Get currently installed apps
        List<ApplicationInfo> apps = getInstalledApps();

        // Create package name list
        ArrayList<String> packageList = new ArrayList<>(apps.size());
        for (ApplicationInfo appInfo : apps)
            packageList.add(appInfo.packageName);

        // Hand the package names to the service
        Intent changeIntent = ShouterIntentService.createBulkAppListIntent(AppSelectionActivity.this, packageList,
                true, content);
        startService(changeIntent);
    }

    public void addAppListener(ResultCallback<List<PackageShoutLoader.PackageEntry>> listener) {
        // The contains check means a listener that registers twice is still called only once per
        // event.
        if (!appListeners.contains(listener))
            appListeners.add(listener);

        // If listener wants to know about loaded entries then inform it
        if (listener != null && loaderCallbacks.apps != null)
            listener.onResult(loaderCallbacks.apps);
    }

    public void removeAppListener(ResultCallback<List<PackageShoutLoader.PackageEntry>> listener) {
        appListeners.remove(listener);
    }

    public void addSearchListener(ResultCallback<String> listener) {
        if (!searchListeners.contains(listener))
            searchListeners.add(listener);
    }

    public void removeSearchListener(ResultCallback<String> listener) {
        searchListeners.remove(listener);
    }

    public synchronized List<ApplicationInfo> getInstalledApps() {
        return installedApps;
    }

    private class AppListCallbacks implements LoaderManager.LoaderCallbacks {

        /**
         * Last entries the loader delivered, kept for listeners that register late; null until the
         * first load finishes.
         */
        List<PackageShoutLoader.PackageEntry> apps;

        public void onAppsLoaded(Loader<List<PackageShoutLoader.PackageEntry>> loader, List<PackageShoutLoader.PackageEntry> data) {
            apps = data;
            for (ResultCallback<List<PackageShoutLoader.PackageEntry>> listener : appListeners) {
                listener.onResult(data);
            }
        }

        @Override
        public Loader<List<PackageShoutLoader.PackageEntry>> onCreateLoader(int id, Bundle args) {
            return new PackageShoutLoader(AppSelectionActivity.this);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // Raw LoaderCallbacks deliver Object; the cast relies on onCreateLoader returning only
            // a PackageShoutLoader.
            onAppsLoaded(loader, (List<PackageShoutLoader.PackageEntry>) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {}

    }

    /**
     * Pager adapter with two pages: the first shows the full list of apps and the second the selected ones
     */
    private class AppPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public AppPagerAdapter() {
            super(AppSelectionActivity.this.getSupportFragmentManager());
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Position 0 gets an AppListFragment and any other position an AppSelectionFragment;
            // FragmentPagerAdapter calls getItem only when that page's fragment does not exist
            // yet.
            return position == 0 ? new AppListFragment() : new AppSelectionFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

}
