/*
 * Edits one saved GPS entry, received as the "gps_key" parcelable, inside a GpsSettingFragment
 * that receives location fixes and place-search cursors from this activity. Search and view
 * intents restart cursor loader 0 or 1, and the cursor goes to the fragment through
 * loadFromCursor. When the fragment reports a save, replaceGps deletes the old entry through the
 * old API and only then saves the new one. If that save fails, restoreDeletedGps sends the old
 * entry again.
 */
package com.talmedex.nfc_app.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.gps_old_api.DeleteGPSOldApiRequest;
import com.talmedex.nfc_app.service.client.gps_old_api.SetGPSOldApiRequest;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseGPSActivity;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.googleplace.PlaceProvider;

/**
 * Implements the cursor loader callbacks for place search and the fragment's save listener, which
 * starts the replace sequence.
 */
public class AdminSettingGPSModifyActivity extends BaseGPSActivity implements LoaderManager.LoaderCallbacks<Cursor>, GpsSettingFragment.OnGpsSavedListener {
    public static final String TAG = "AdminSettingGPSModifyActivity";
    private GpsSettingFragment gpsModifyFragment;
    /** The old entry replaceGps deleted; saved back when the new one is not saved. */
    private GPSModel deletedGps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gps_modify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Bundle extras = getIntent().getExtras();
        // Without extras the fragment is created with a null entry.
        GPSModel gps = null;
        if (extras != null) {
            gps = extras.getParcelable("gps_key");
        }
        // The fragment is added only when none with this tag exists. After a recreation,
        // gpsModifyFragment is the one the fragment manager restored.
        gpsModifyFragment = (GpsSettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_gps_modify_tag");
        if (gpsModifyFragment == null) {
            gpsModifyFragment = GpsSettingFragment.newInstance(gps);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_gps_modify, gpsModifyFragment, "fragment_gps_modify_tag").commit();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(getIntent());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The fragment is set in onCreate, so by the time the menu is prepared the search item is
        // visible.
        menuItem.setVisible(gpsModifyFragment != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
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
    protected void onLocationUpdate(boolean isNewLocation, Location location) {
        // Each update is stored and the fragment refreshes if visible; unlike the list screen,
        // updates are not stopped here.
        if (gpsModifyFragment != null) {
            gpsModifyFragment.setLocation(location);
            gpsModifyFragment.refreshIfVisible();
        }
    }

    @Override
    protected void onFirstLocation(Location location) {
        if (gpsModifyFragment != null) {
            // The first fix is only stored, with no refresh.
            gpsModifyFragment.setLocation(location);
        }
    }

    @Override
    protected void onProviderStateChanged() {
        // Re-checks availability when a provider is switched; the result is not used here.
        checkLocationAvailable();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // The query is the single selection argument; id 0 searches places, id 1 loads
            // details, other ids give null.
            return new android.support.v4.content.CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI, null, null, new String[]{args.getString("query")}, null);
        } else if (id == 1) {
            return new android.support.v4.content.CursorLoader(getBaseContext(), PlaceProvider.DETAILS_URI, null, null, new String[]{args.getString("query")}, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }

    public static void start(Context context, Bundle extras) {
        Intent intent = new Intent(context, AdminSettingGPSModifyActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        // A plain start with only the "gps_key" extra has no action and does nothing here.
        if (intent == null || intent.getAction() == null) {
            return;
        }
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
        // Restarting replaces any earlier details loader, so only the newest pick reaches the
        // fragment.
        getSupportLoaderManager().restartLoader(1, arguments, this);
    }

    private void searchByQuery(String query) {
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        getSupportLoaderManager().restartLoader(0, arguments, this);
    }

    private void onCursorLoaded(Cursor data) {
        if (gpsModifyFragment != null) {
            gpsModifyFragment.loadFromCursor(data);

        }
    }

    @Override
    public void onGpsSaved(GPSModel oldGps, final GPSModel newGps) {
        // Passes true so the loading view is shown for the whole delete-then-save sequence.
        replaceGps(true, oldGps, newGps);
    }

    /**
     * Deletes the old GPS entry on the server and saves the new one once the delete succeeded.
     *
     * @param fromPlace
     * @param gpsModelOld
     * @param newGps
     */
    private void replaceGps(final boolean fromPlace, final GPSModel gpsModelOld, final GPSModel newGps) {
        if (fromPlace) {
            showLoading();
        }
        // Order matters: the new entry is saved only after the delete returns code 1. If that save
        // then fails, the old entry is saved back. With code 0 or any other code nothing is saved.
        DeleteGPSOldApiRequest deleteGPSOldApiRequest = new DeleteGPSOldApiRequest(this, gpsModelOld, new com.android.volley.Response.Listener<BaseModelResponse>() {

            @Override
            public void onResponse(BaseModelResponse baseModel) {
                if (1 == baseModel.getCode()) {
                    // Recorded before the save so the failure paths in saveGps can restore it.
                    // Example: old X is deleted with code 1, new Y is saved with code 0, then X is
                    // sent again.
                    deletedGps = gpsModelOld;
                    saveGps(false, newGps);
                } else if (baseModel.getCode() == 0) {
                    hideProgress(false);
                    ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.can_not_delete));
                } else {
                    hideProgress(false);
                    ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.can_not_delete));
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logInfo(TAG, error.getMessage());
                hideProgress(false);
            }
        });
        deleteGPSOldApiRequest.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(deleteGPSOldApiRequest);
    }

    /**
     * Saves a GPS entry to the server through the old API.
     *
     * @param fromPlace
     * @param gpsModel
     */
    private void saveGps(final boolean fromPlace, final GPSModel gpsModel) {
        // Called from replaceGps with false, so the loading view shown there stays up until this
        // response hides it.
        if (fromPlace) {
            showLoading();
        }
        SetGPSOldApiRequest setGPSRequest = new SetGPSOldApiRequest(this, gpsModel, new com.android.volley.Response.Listener<BaseModelResponse>() {

            @Override
            public void onResponse(BaseModelResponse baseModel) {
                hideProgress(false);
                if (1 == baseModel.getCode()) {

                    // Only code 1 leaves the old entry deleted; code 0, any other code and a
                    // network error all send it back through restoreDeletedGps.
                    ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.str_save_success));
                } else if (baseModel.getCode() == 0) {
                    ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.str_save_fail));
                    restoreDeletedGps();
                } else {
                    ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.str_save_fail));
                    restoreDeletedGps();
                }
                // The dialog is dismissed for any response code, but not on a network error.
                if (gpsModifyFragment != null) {
                    gpsModifyFragment.dismissDialog();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logInfo(TAG, error.getMessage());
                hideProgress(false);
                ToastHelper.showCenteredToast(AdminSettingGPSModifyActivity.this, getString(R.string.str_save_fail));
                restoreDeletedGps();
            }
        });
        setGPSRequest.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(setGPSRequest);
    }

    /**
     * Saves back through the old API the entry that replaceGps deleted, after the new one was not
     * saved.
     */
    private void restoreDeletedGps() {
        // Reads deletedGps, which replaceGps set before calling saveGps; no progress view or toast
        // is shown and the result is not reported.
        SetGPSOldApiRequest setGPSRequest = new SetGPSOldApiRequest(this, deletedGps, new com.android.volley.Response.Listener<BaseModelResponse>() {

            @Override
            public void onResponse(BaseModelResponse baseModel) {
                // The user has already been told that the new entry was not saved.
            }
        }, null);
        setGPSRequest.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(setGPSRequest);
    }
}
