/*
 * Hosts a two-tab screen for managing saved GPS entries: tab 0 lists the entries fetched from the
 * server and tab 1 picks a place, fed by location fixes from BaseGPSActivity and by place-search
 * cursors. Search and view intents restart one of two cursor loaders, ids 0 and 1, and their
 * results go to the place tab. The fragments call back through their listener interfaces to save a
 * new entry, open one for editing or delete a selection. Deletes run one request at a time, each
 * code 1 or code 0 response starting the next, and end by refreshing or reloading the list. Every
 * Volley request carries TAG so onDestroy can cancel the pending ones.
 */
package com.talmedex.nfc_app.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListGPSModel;
import com.talmedex.nfc_app.service.client.gps_new_api.DeleteGPSRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.GetListGpsRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.GetListGpsResponse;
import com.talmedex.nfc_app.service.client.gps_new_api.SetGPSRequest;
import com.talmedex.nfc_app.service.client.gps_old_api.GetListGpsOldApiRequest;
import com.talmedex.nfc_app.service.client.gps_old_api.GetListGpsOldApiResponse;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.adapter.TabPagerAdapter;
import com.talmedex.nfc_app.ui.base.BaseGPSActivity;
import com.talmedex.nfc_app.ui.widget.SlidingTabLayout;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.googleplace.PlaceProvider;

/**
 * Implements the cursor loader callbacks for place search and both fragment listener interfaces,
 * so server calls for saving, listing and deleting are made here rather than in the tabs.
 */
public class AdminSettingGPSActivity extends BaseGPSActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdminSettingGPSFragment.GpsSaveListener, AdminSettingGPSListFragment.GpsListListener {
    /**
     * Serves both as the log tag and as the Volley request tag; onDestroy cancels the queued
     * requests carrying it.
     */
    public static final String TAG = "AdminSettingGPSActivity";
    /**
     * Both fragment references are set in onAttachFragment when the pager attaches a page, so they
     * stay null until that page exists.
     */
    private AdminSettingGPSFragment placeFragment;
    private AdminSettingGPSListFragment gpsListFragment;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private SlidingTabLayout slidingTabLayout;
    private LocationManager locationManager2;
    private boolean locationPending;
    /**
     * Collects entries the server refused to delete (code 0) during one chained delete run. It is
     * shared across the chained deleteGps calls and cleared when the run ends.
     */
    private ListGPSModel refusedGpsList = new ListGPSModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_setting_gps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both tabs alive while switching, so the fragment
        // references kept from onAttachFragment stay in use.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new TabPagerAdapter(this, viewPager);
        // The order fixes the tab indexes used elsewhere: 0 is the list and 1 the place picker,
        // which onPrepareOptionsMenu and the page listener rely on.
        pagerAdapter.addPage(AdminSettingGPSListFragment.class, 0);
        pagerAdapter.addPage(AdminSettingGPSFragment.class, 1);
        // placeFragment is normally still null here, so only the pager index is set and
        // selectedPage is left untouched.
        selectPage(0);
        viewPager.setAdapter(pagerAdapter);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(viewPager);
        locationManager2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationPending = true;
        // Handles a launch that already carries a search or view intent, then starts location
        // updates; onLocationUpdate stops them after the first fix not flagged as mock.
        handleIntent(getIntent());
        startLocationUpdates();
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only a switch to tab 1 is gated. Without an available location the pager is
                // forced back to tab 0, and a switch to tab 0 only updates the menu.
                if (position == 1) {
                    // checkLocationAvailable comes from BaseGPSActivity. When no fix has arrived
                    // yet, a progress message is shown, and onFirstLocation or onLocationUpdate
                    // hides it.
                    if (checkLocationAvailable()) {
                        if (lastLocation == null) {
                            showProgress(getString(R.string.loading_find_location));
                        }
                        selectPage(position);
                        pagerAdapter.onPageSelected(position);
                        invalidateOptionsMenu();
                    } else {
                        selectPage(0);

                    }

                } else {
                    // Hides the search action again on the list tab.
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search view is bound to this activity's searchable info, so a submitted query comes
        // back as an ACTION_SEARCH intent that onNewIntent passes to handleIntent.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search action shows only on the place tab; the page listener calls
        // invalidateOptionsMenu on each switch so this runs again.
        menuItem.setVisible(viewPager.getCurrentItem() == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments restored after a recreation pass through here as well, so the references point
        // at the live instances.
        if (fragment instanceof AdminSettingGPSListFragment) {
            gpsListFragment = (AdminSettingGPSListFragment) fragment;
        } else if (fragment instanceof AdminSettingGPSFragment) {
            placeFragment = (AdminSettingGPSFragment) fragment;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps late Volley responses from reaching a destroyed activity.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(TAG);
    }

    /**
     * selectedPage receives the page index itself (0 or 1), not a flag.
     */
    private void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
        if (placeFragment != null) {
            placeFragment.selectedPage = pageIndex;
        }
    }

    private void handleIntent(Intent intent) {
        // A plain start has no action and does nothing here.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // A typed query restarts loader 0 (place search); a picked suggestion arrives as
        // ACTION_VIEW with its key in EXTRA_DATA_KEY and restarts loader 1 (place details).
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchByQuery(query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            loadPlaceQuery(data);
        }
    }

    private void loadPlaceQuery(String query) {
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        // restartLoader drops any earlier loader with the same id, so each new query replaces the
        // previous results.
        getSupportLoaderManager().restartLoader(1, arguments, this);
    }

    private void searchByQuery(String query) {
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        getSupportLoaderManager().restartLoader(0, arguments, this);
    }

    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, AdminSettingGPSActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Loads the GPS list from the server, using the new or the old API.
     */
    public void fetchGpsList(final boolean showLoading) {
        // AppPreferences.isNewApi picks the request and response classes. Both paths hand the
        // response to the list tab, and both success and error hide the progress. On error the
        // list is left as it was.
        if (showLoading) {
            showLoading();
        }
        if (AppPreferences.isNewApi()) {
            GetListGpsRequest getListGpsRequest = new GetListGpsRequest(this, new com.android.volley.Response.Listener<GetListGpsResponse>() {

                @Override
                public void onResponse(GetListGpsResponse response) {

                    // If the list tab is not attached yet, the response is dropped.
                    if (gpsListFragment != null) {
                        gpsListFragment.updateList(response);
                    }
                    hideProgress(false);
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            getListGpsRequest.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(getListGpsRequest);
        } else {

            // Old API
            GetListGpsOldApiRequest listGpsRequest = new GetListGpsOldApiRequest(this, new com.android.volley.Response.Listener<GetListGpsOldApiResponse>() {

                @Override
                public void onResponse(GetListGpsOldApiResponse response) {

                    if (gpsListFragment != null) {
                        gpsListFragment.updateList(response);
                    }
                    hideProgress(false);
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            listGpsRequest.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(listGpsRequest);
        }


    }

    /**
     * Deletes the first GPS entry of the list on the server, then goes on with the rest.
     */
    private void deleteGps(final boolean showLoading, final ListGPSModel gpsModels) {
        // The caller's list is consumed in place by remove(0), so it must not be empty;
        // deleteGpsList checks the size before each further call. Example: with A, B and C where B
        // is refused, A returns 1, B returns 0 and goes into refusedGpsList, C returns 1, and
        // deleteGpsList then reports B.
        if (showLoading) {
            showLoading();
        }
        final GPSModel gpsModel = gpsModels.remove(0);
        DeleteGPSRequest deleteGPSRequest = new DeleteGPSRequest(this, gpsModel, new com.android.volley.Response.Listener<BaseModelResponse>() {

            @Override
            public void onResponse(BaseModelResponse baseModel) {

                // Code 1 continues with the next entry and code 0 records the refusal and
                // continues. Any other code, or a network error, ends the chain and the remaining
                // entries are never sent; the list is then loaded again from the server.
                if (1 == baseModel.getCode()) {
                    deleteGpsList(gpsModels);
                } else if (baseModel.getCode() == 0) {
                    refusedGpsList.add(gpsModel);
                    deleteGpsList(gpsModels);
                } else {
                    hideProgress(false);
                    ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, getString(R.string.str_save_fail));
                    refusedGpsList.clear();
                    fetchGpsList(false);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logInfo(TAG, error.getMessage());
                hideProgress(false);
                refusedGpsList.clear();
                fetchGpsList(false);
            }
        });
        deleteGPSRequest.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(deleteGPSRequest);
    }

    /**
     * Deletes the remaining GPS entries; when none are left, reports the entries
     * that could not be deleted and updates the list.
     *
     * @param gpsModels
     */
    private void deleteGpsList(final ListGPSModel gpsModels) {

        // An empty list ends the chain: one toast reports either the refused names or success, and
        // the list tab is updated from the adapter.
        if (gpsModels.getSize() > 0) {
            deleteGps(false, gpsModels);
        } else {
            if (refusedGpsList.getSize() > 0) {
                // Names are joined with a trailing comma each; refused A and B give "A,B, can not
                // be deleted!".
                String forbidenNames = "";
                for (int i = 0; i < refusedGpsList.getSize(); i++) {
                    forbidenNames += refusedGpsList.get(i).getName() + ",";
                }
                ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, forbidenNames + " can not be deleted!");
            } else {
                hideProgress(false);

                ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, getString(R.string.str_delete_success));
            }
            hideProgress(false);
            if (gpsListFragment != null) {
                // Receives the refused entries, so this must run before refusedGpsList is cleared
                // below.
                gpsListFragment.getAdapterItems().updateListAfterRemove(refusedGpsList);
                gpsListFragment.refreshList();
            }
            refusedGpsList.clear();
        }
    }

    /**
     * Saves a GPS entry to the server unless its name already exists in the list.
     *
     * @param fromPlace
     * @param gpsModel
     */
    private void saveGps(boolean fromPlace, final GPSModel gpsModel) {
        if (fromPlace) {
            showLoading();
        }
        // A name already present in the list adapter stops the save with a toast and no request;
        // when the adapter items are null the request is sent. gpsListFragment is dereferenced
        // here, so this expects the list tab to be attached.
        if (null != gpsListFragment.getAdapterItems() && (null == gpsListFragment.getAdapterItems() || gpsListFragment.getAdapterItems().findModelByName(gpsModel.getName()) != null)) {
            hideProgress(false);
            Toast.makeText(this, getString(R.string.msg_duplicate_name_gps),
                    Toast.LENGTH_SHORT).show();
        } else {
            SetGPSRequest setGPSRequest = new SetGPSRequest(this, gpsModel, new com.android.volley.Response.Listener<BaseModelResponse>() {

                @Override
                public void onResponse(BaseModelResponse baseModel) {
                    hideProgress(false);
                    // On code 1 the list is reloaded with the loading view shown, and
                    // selectPage(0) moves back to the list tab and resets
                    // placeFragment.selectedPage to 0.
                    if (1 == baseModel.getCode()) {
                        fetchGpsList(true);
                        ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, getString(R.string.str_set_gps_ok));
                        selectPage(0);
                    } else if (baseModel.getCode() == 0) {
                        ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, getString(R.string.str_save_fail));
                    } else {
                        ToastHelper.showCenteredToast(AdminSettingGPSActivity.this, getString(R.string.str_save_fail));
                    }
                    // The name dialog is dismissed for any response code, but not on a network
                    // error.
                    if (placeFragment != null) {
                        placeFragment.dismissNameDialog();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            setGPSRequest.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(setGPSRequest);
        }
    }

    private void onCursorLoaded(Cursor data) {
        if (placeFragment != null) {
            placeFragment.redrawFromCursor(data);
        }
    }

    @Override
    protected void onLocationUpdate(boolean isNewLocation, Location location) {
        hideProgress(false);
        // When the previous location was mock, the mock settings are shown and updates keep
        // running; otherwise the fix goes to the place tab and updates stop.
        if (AppPreferences.isPreviousMockLocation()) {
            showMockSettings(this);
            return;
        }
        if (placeFragment != null) {
            placeFragment.onLocationFound(location, false);
        }
        locationPending = false;
        stopLocationUpdates();
    }

    @Override
    protected void onFirstLocation(Location location) {
        hideProgress(false);
        Log.d("MOVE", "doWhenTheFirstCurrentLocation: " + placeFragment);
        // The place tab gets the fix three ways: waiting cleared, location stored, then
        // onLocationFound with true marking it as the first fix.
        if (placeFragment != null) {
            placeFragment.setWaitingForLocation(false);
            placeFragment.setLocation(location);
            placeFragment.onLocationFound(location, true);
        }
    }

    /**
     * Hands the place tab a first fix that arrived before the tab was created.
     */
    public void onGpsFragmentCreated() {
        // Covers the order where the first fix arrives before the place tab is created;
        // lastLocation is kept by BaseGPSActivity.
        if (lastLocation != null) {
            onFirstLocation(lastLocation);
        }
    }

    @Override
    protected void onProviderStateChanged() {
        // Re-checks availability when a provider is switched; the result is not used here.
        checkLocationAvailable();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    @Override
    public void onGpsSave(GPSModel gps) {
        // Passes true so the loading view is shown before the duplicate check and request.
        saveGps(true, gps);
    }

    @Override
    public void onGpsItemClick(GPSModel model) {
        TraceLogger.logInfo("AdminSettingGPSListFragmentDelegate_OnItemListSelect:", "GPS Name : " + model.getName() + " GPS LatLng : " + model.getLatlgn());
        Bundle bundle = new Bundle();
        // The key "gps_key" must match the one AdminSettingGPSModifyActivity reads in onCreate.
        bundle.putParcelable("gps_key", model);
        AdminSettingGPSModifyActivity.start(AdminSettingGPSActivity.this, bundle);
    }

    @Override
    public void onGpsItemsDelete(ListGPSModel gpsModels) {
        // The list handed over is emptied as the delete chain runs.
        deleteGps(true, gpsModels);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is passed as the single selection argument; loader 0 reads the search URI,
        // loader 1 the details URI, and any other id gets null.
        if (id == 0) {
            return new android.support.v4.content.CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI, null, null, new String[]{args.getString("query")}, null);
        } else if (id == 1) {
            return new android.support.v4.content.CursorLoader(getBaseContext(), PlaceProvider.DETAILS_URI, null, null, new String[]{args.getString("query")}, null);
        }
        return null;
    }
}
