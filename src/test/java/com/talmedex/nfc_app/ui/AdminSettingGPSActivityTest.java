/*
 * Tests the admin's GPS places screen and its edit screen: listing, filtering and deleting places,
 * adding one by map tap or by search, editing one, and coping with refusals, a lost server and
 * recreation. Each test first creates three places on the server through
 * GPSPunchActivityTest.admin, then logs in and opens the screen from Home's settings hub. Per-test
 * @Config swaps in the shadows declared at the end: PlaceBook knows three Tokyo places, NoAddress
 * finds none, and SearchableHost reads the activity's searchable meta-data. Results are checked by
 * reading gps/list back from the server and by the markers held inside GoogleMap.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.service.client.gps_old_api.SetGPSOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The admin's GPS places: Home → settings → GPS, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSettingGPSActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Controller of the places screen, kept so tests can save state, rebuild, destroy it or
     * deliver new intents.
     */
    private ActivityController<AdminSettingGPSActivity> places;

    /** Opens the places screen from Home as the admin, with the list loaded. */
    private AdminSettingGPSActivity openPlaces() throws Exception {
        // Creates Head Office with range 100, Depot with 50 and Harbour Office with 80. Two names
        // contain "Office", which the filter test relies on.
        GPSPunchActivityTest.admin(host, "gps/set?name=Head%20Office&gps=35.0,139.0&range=100");
        GPSPunchActivityTest.admin(host, "gps/set?name=Depot&gps=35.01,139.01&range=50");
        GPSPunchActivityTest.admin(host, "gps/set?name=Harbour%20Office&gps=35.02,139.02&range=80");
        shadowOf(host.logIn("admin", "admin1234")).clickMenuItem(R.id.menu_settings);
        AdminSettingActivity settings = AppHost.open(AppHost.nextStarted());
        ListView items = settings.findViewById(R.id.lv_setting);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The GPS row is picked by item id 2.
            if (items.getAdapter().getItemId(i) == 2) {
                items.performItemClick(null, i, 2);
            }
        }
        places = Robolectric.buildActivity(AdminSettingGPSActivity.class, AppHost.nextStarted()).setup();
        ListView list = places.get().findViewById(R.id.lv_list_gps);
        // The screen is ready once the list shows all three places.
        AppHost.await(() -> list.getAdapter().getCount() == 3);
        return places.get();
    }

    private static ListView list(AdminSettingGPSActivity activity) {
        ListView list = activity.findViewById(R.id.lv_list_gps);
        // populateItems makes the list create its row views, so getChildAt returns rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_gps_setting)).getText().toString();
    }

    @Test
    public void listFilterAndDelete() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        SearchView filter = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // "office" matches Head Office and Harbour Office, leaving 2 rows with Harbour Office
        // second.
        filter.setQuery("office", false);
        AppHost.await(() -> list(activity).getCount() == 2);
        assertEquals("Harbour Office", name(list(activity), 1));

        // Row 1 of the filtered list is Harbour Office. Its box is checked before delete.
        list(activity).getChildAt(1).findViewById(R.id.reGpsCheck).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AppHost.await(() -> activity.getString(R.string.str_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GPSPunchActivityTest.admin(host, "gps/list?").contains("Harbour"));
        assertTrue(GPSPunchActivityTest.admin(host, "gps/list?").contains("Depot"));
    }

    @Test
    public void closingThePlacesStopsItsLocationUpdates() throws Exception {
        openPlaces();
        // The screen holds GPS location requests while open and must have none left once
        // destroyed.
        assertFalse(shadowOf(GPSPunchActivityTest.device()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        places.pause().stop().destroy();
        assertTrue(shadowOf(GPSPunchActivityTest.device()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void refusedDeleteShowsItsMessage() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        // Depot is removed on the server first, so the screen's delete of row 1, Depot, is refused
        // by name and all 3 rows stay.
        GPSPunchActivityTest.admin(host, "gps/delete?name=Depot");
        list(activity).getChildAt(1).findViewById(R.id.reGpsCheck).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AppHost.await(() -> "Depot, can not be deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list(activity).getCount());
    }

    @Test
    public void deleteCutOffByTheNetworkLeavesNoRefusedNamesBehind() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        GPSPunchActivityTest.admin(host, "gps/delete?name=Depot"); // so the server refuses it
        int port = host.server.port();
        // the network goes as the second delete leaves
        RequestQueue.RequestEventListener cut = (request, event) -> {
            // The URL check singles out the Harbour request. Depot's delete goes first and reaches
            // the server, which refuses it.
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_STARTED && request.getUrl().contains("Harbour")) {
                host.server.stop();
            }
        };
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        queue.addRequestEventListener(cut);
        // Rows 1 and 2 are Depot and Harbour Office, in the list's unfiltered order.
        list(activity).getChildAt(1).findViewById(R.id.reGpsCheck).performClick();
        list(activity).getChildAt(2).findViewById(R.id.reGpsCheck).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loader hiding marks the end of both attempts.
        AppHost.await(() -> !loading.isShowing());
        queue.removeRequestEventListener(cut);

        // back, without the login: it refuses both, and only those are named
        host.server = GroupwareServer.start(port);
        // The same rows are still marked. The names are joined by a comma without a space, and ",
        // can not be deleted!" follows them.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // String.valueOf turns a null latest toast into "null", so the wait never calls endsWith
        // on null.
        AppHost.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("can not be deleted!"));
        assertEquals("Depot,Harbour Office, can not be deleted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myLocationTappedBeforeTheMapArrivesDoesNothing() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        // the screen turned: its tabs are made again, and their maps come later
        Bundle state = new Bundle();
        // State is saved before destroying, then passed to create, restoreInstanceState and
        // postCreate as a rotation would.
        places.saveInstanceState(state).pause().stop().destroy();
        places = Robolectric.buildActivity(AdminSettingGPSActivity.class, activity.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume();
        // The tap comes before the new tabs have their maps. The test only needs it to raise
        // nothing.
        places.get().findViewById(R.id.btn_my_location).performClick();
        AppHost.await(() -> true);
    }

    /** Opens the place tab, with the device at Tokyo Station. */
    private AdminSettingGPSFragment placeTab(AdminSettingGPSActivity activity) {
        // Index 1 of the tab strip opens the place tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // The fix at Tokyo Station is given after the tab opens.
        GPSPunchActivityTest.fix(35.6812, 139.7671, 1);
        // The place tab is taken as the second fragment in the manager's list.
        return (AdminSettingGPSFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    /** Taps Save, then OK in the name dialog with the name given, until the toast; returns the name the dialog offered. */
    private static String save(Activity activity, String name, int done) {
        // The name dialog's prefilled text is read before being overwritten. done is the string
        // resource of the toast that ends the wait.
        shadowOf(activity).clickMenuItem(R.id.menu_save_gps);
        AppHost.await(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.editTextDialogUserInput);
        String offered = input.getText().toString();
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> activity.getString(done).equals(ShadowToast.getTextOfLatestToast()));
        return offered;
    }

    @Test
    @Config(shadows = PlaceBook.class)
    public void addPlaceByTappingTheMap() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        AdminSettingGPSFragment tab = placeTab(activity);
        View map = tab.getChildFragmentManager().findFragmentById(R.id.map).getView();
        GoogleMap googleMap = GPSPunchActivityTest.field(tab, AdminSettingGPSFragment.class, "map");
        // A point 40 pixels right of and above the map's centre, turned into a LatLng through the
        // map's own projection so the saved coordinates can be compared exactly.
        Point point = new Point(map.getWidth() / 2 + 40, map.getHeight() / 2 - 40);
        LatLng tapped = googleMap.getProjection().fromScreenLocation(point);
        // A down and an up at the same spot make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        ((SeekBar) activity.findViewById(R.id.sb_zoom)).setProgress(150);

        // PlaceBook gives the nearest known place, so the dialog offers 1-9-1 Marunouchi, Tokyo.
        // The saved name is URL-encoded as Station%20Gate, and the seek bar's 150 becomes the
        // range.
        assertEquals("1-9-1 Marunouchi, Tokyo", save(activity, "Station Gate", R.string.str_set_gps_ok));
        assertTrue(GPSPunchActivityTest.admin(host, "gps/list?").contains(
                "{\"name\":\"Station%20Gate\",\"gps\":\"" + tapped.latitude + "," + tapped.longitude + "\",\"range\":\"150\"}"));
    }

    @Test
    @Config(shadows = NoAddress.class)
    public void aPlaceWithoutAnAddressIsSavedUnderTheNameTyped() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        placeTab(activity);
        // NoAddress answers null, so the dialog offers an empty name and the typed "Pier" is
        // saved.
        assertEquals("", save(activity, "Pier", R.string.str_set_gps_ok));
        assertTrue(GPSPunchActivityTest.admin(host, "gps/list?").contains("{\"name\":\"Pier\""));
    }

    @Test
    @Config(shadows = {PlaceBook.class, SearchableHost.class})
    public void addPlaceBySearchingAndChoosingASuggestion() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        AdminSettingGPSFragment tab = placeTab(activity);
        GoogleMap map = GPSPunchActivityTest.field(tab, AdminSettingGPSFragment.class, "map");
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        // The search item is expanded before its SearchView is used.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // Submitting starts a search intent, which is handed back to the screen through newIntent.
        // "big sight" matches only Tokyo Big Sight, whose marker is awaited.
        search.setQuery("big sight", true);
        places.newIntent(AppHost.nextStarted());
        AppHost.await(() -> markedAt(map, new LatLng(35.6298, 139.7976)));

        // The window manager shows the window, as the search view's suggestions need.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AppHost.await(() -> search.getWindowVisibility() == View.VISIBLE);
        // Typing without submitting asks for suggestions, and exactly one must appear for "tower".
        search.setQuery("tower", false);
        AppHost.await(() -> search.getSuggestionsAdapter().getCount() == 1);
        AutoCompleteTextView text = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The item listener is called directly for position 0, and the intent it starts goes back
        // through newIntent as before.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        places.newIntent(AppHost.nextStarted());
        AppHost.await(() -> markedAt(map, new LatLng(35.6586, 139.7454)));

        // The dialog offers Tokyo Tower, and the saved gps is its exact PlaceBook coordinates.
        assertEquals("Tokyo Tower", save(activity, "Tokyo Tower", R.string.str_set_gps_ok));
        assertTrue(GPSPunchActivityTest.admin(host, "gps/list?").contains("\"gps\":\"35.6586,139.7454\""));
    }

    @Test
    @Config(shadows = PlaceBook.class)
    public void editPlaceMovesRenamesAndResizesIt() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        // Row 1 is Depot, opened in the edit screen.
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);
        ActivityController<AdminSettingGPSModifyActivity> edit =
                Robolectric.buildActivity(AdminSettingGPSModifyActivity.class, AppHost.nextStarted()).setup();
        AdminSettingGPSModifyActivity modify = edit.get();
        GPSPunchActivityTest.fix(35.6812, 139.7671, 1);
        GpsSettingFragment fragment = (GpsSettingFragment) modify.getSupportFragmentManager().findFragmentByTag("fragment_gps_modify_tag");
        GoogleMap map = GPSPunchActivityTest.field(fragment, GpsSettingFragment.class, "googleMap");
        // The edit map starts with a marker at Depot's stored 35.01,139.01.
        assertTrue(markedAt(map, new LatLng(35.01, 139.01)));

        // what the search view sends on a submitted search, as in the add test
        edit.newIntent(new Intent(Intent.ACTION_SEARCH).setClass(modify, AdminSettingGPSModifyActivity.class)
                .putExtra(SearchManager.QUERY, "big sight"));
        AppHost.await(() -> markedAt(map, new LatLng(35.6298, 139.7976)));
        SeekBar range = modify.findViewById(R.id.sb_zoom);
        // A drag from a quarter to a third of the seek bar's width changes the range. The last
        // check only requires it to differ from Depot's 50.
        int y = range.getHeight() / 2;
        range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, range.getWidth() / 4f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, range.getWidth() / 3f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, range.getWidth() / 3f, y, 0));

        // The dialog offers the old name Depot. After saving, the server has Depot North at Big
        // Sight's point and no entry named exactly "Depot".
        assertEquals("Depot", save(modify, "Depot North", R.string.str_save_success));
        String saved = GPSPunchActivityTest.admin(host, "gps/list?");
        assertFalse(saved.contains("\"Depot\""));
        assertTrue(saved.contains("{\"name\":\"Depot%20North\",\"gps\":\"35.6298,139.7976\",\"range\":\"" + range.getProgress() + "\"}"));
        assertTrue(range.getProgress() != 50);
    }

    @Test
    public void editRefusedByTheServerKeepsTheOldPlace() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);
        AdminSettingGPSModifyActivity modify =
                Robolectric.buildActivity(AdminSettingGPSModifyActivity.class, AppHost.nextStarted()).setup().get();
        // Counts SetGPSOldApiRequest events, queued minus finished. Access is synchronized since
        // listener calls and the await may run on different threads.
        int[] saving = {0};
        RequestQueue.RequestEventListener count = (request, event) -> {
            if (request instanceof SetGPSOldApiRequest) {
                synchronized (saving) {
                    saving[0] += event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0;
                }
            }
        };
        RequestQueue queue = RequestManager.getInstance(modify).getRequestQueue();
        queue.addRequestEventListener(count);
        save(modify, "Head Office", R.string.str_save_fail); // a name another place has
        // Waits until every queued save request has finished, so the server check below sees the
        // final state.
        AppHost.await(() -> {
            synchronized (saving) {
                return saving[0] == 0;
            }
        });
        queue.removeRequestEventListener(count);
        // Depot keeps its old point and range of 50 on the server.
        assertTrue(GPSPunchActivityTest.admin(host, "gps/list?").contains("{\"name\":\"Depot\",\"gps\":\"35.01,139.01\",\"range\":\"50\"}"));
    }

    @Test
    public void editScreenTurnedStillTakesTheFix() throws Exception {
        AdminSettingGPSActivity activity = openPlaces();
        list(activity).performItemClick(list(activity).getChildAt(1), 1, 1);
        ActivityController<AdminSettingGPSModifyActivity> edit =
                Robolectric.buildActivity(AdminSettingGPSModifyActivity.class, AppHost.nextStarted()).setup();
        // After recreate, the newest dialog shows until a fix arrives. Closing it on the fix
        // proves the recreated screen still receives location updates.
        edit.recreate();
        Dialog finding = ShadowDialog.getLatestDialog();
        assertTrue(finding.isShowing());
        GPSPunchActivityTest.fix(35.6812, 139.7671, 1);
        assertFalse(finding.isShowing());
    }

    private static boolean markedAt(GoogleMap map, LatLng place) {
        try {
            // Reads GoogleMap's private markers list by reflection. LatLng equality is exact, so
            // the expected values must match the geocoded ones digit for digit.
            for (Marker marker : GPSPunchActivityTest.<List<Marker>>field(map, GoogleMap.class, "markers")) {
                if (marker.getPosition().equals(place)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any reflection failure is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The device's geocoder: a few known places, found by a part of their name, or the nearest to a point. */
    @Implements(Geocoder.class)
    public static class PlaceBook {
        /**
         * Each entry holds an address line, a latitude and a longitude.
         */
        private static final Object[][] PLACES = {
                {"1-9-1 Marunouchi, Tokyo", 35.6812, 139.7671},
                {"Tokyo Tower", 35.6586, 139.7454},
                {"Tokyo Big Sight", 35.6298, 139.7976}};

        private static Address address(Object[] place) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, (String) place[0]);
            address.setLatitude((Double) place[1]);
            address.setLongitude((Double) place[2]);
            return address;
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Picks the nearest place by straight-line distance in degrees, and a tie keeps the
            // earlier entry. At 35.6812,139.7671 the first entry is at distance 0 and is returned.
            // Exactly one address comes back whatever maxResults is.
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (Math.hypot((Double) place[1] - latitude, (Double) place[2] - longitude)
                        < Math.hypot((Double) nearest[1] - latitude, (Double) nearest[2] - longitude)) {
                    nearest = place;
                }
            }
            return Collections.singletonList(address(nearest));
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Object[] place : PLACES) {
                // Case-insensitive substring match capped at maxResults. For example, "big sight"
                // matches only Tokyo Big Sight.
                if (((String) place[0]).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)) && found.size() < maxResults) {
                    found.add(address(place));
                }
            }
            // The listener is called synchronously, even with an empty list.
            listener.onGeocode(found);
        }
    }

    /** The system's search manager: reads an activity's searchable meta-data, which Robolectric's does not. */
    /** A device's geocoder that answers null where it finds no address. */
    @Implements(Geocoder.class)
    public static class NoAddress {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Implements(SearchManager.class)
    public static class SearchableHost {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws PackageManager.NameNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            // Builds SearchableInfo from the activity's meta-data fetched with GET_META_DATA. An
            // unknown component throws NameNotFoundException.
            return SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA), 0);
        }
    }
}
