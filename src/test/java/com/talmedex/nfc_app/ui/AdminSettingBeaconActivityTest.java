/*
 * Tests the beacon settings screen, reached from a Home screen that already has one beacon named
 * Door registered. It reuses BeaconServiceTest's helpers to build that Home, deliver service
 * starts and feed scanned advertisements, and it resets that class after each test. The register
 * tab lists heard beacons with their registration state and opens a dialog that checks the name
 * and range before registering. The list tab deletes marked beacons on the server and in the
 * PunchHistoryDao store. Two tests cover a delete that loses its network and a delete still
 * pending when the screen is destroyed.
 */
package com.talmedex.nfc_app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.DeleteBeaconRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.utils.AppPreferences;

import com.talmedex.nfc_app.services.BeaconServiceTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.talmedex.nfc_app.services.BeaconServiceTest.advertisement;
import static com.talmedex.nfc_app.services.BeaconServiceTest.deliverStarts;
import static com.talmedex.nfc_app.services.BeaconServiceTest.hear;
import static com.talmedex.nfc_app.services.BeaconServiceTest.homeWithBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminSettingBeaconActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Kept so a test can drive the screen's lifecycle, as the pending-delete test does when it
     * destroys it.
     */
    private ActivityController<AdminSettingBeaconActivity> controller;

    @After
    public void tearDown() throws Exception {
        // BeaconServiceTest's shared state is reset after every test so none of it carries into
        // the next one.
        BeaconServiceTest.reset();
    }

    /** Home (beacon "Door" registered) → menu Settings → Beacon. */
    private AdminSettingBeaconActivity openBeaconSettings() throws Exception {
        HomeActivity home = homeWithBeacon(host).get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        ListView items = ((AdminSettingActivity) AppHost.open(AppHost.nextStarted())).findViewById(R.id.lv_setting);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The Beacons row is found by item id 4, not by position, and the click passes that id
            // as well.
            if (items.getAdapter().getItemId(i) == 4) {
                items.performItemClick(null, i, 4);
            }
        }
        // Built from the intent the row click started. deliverStarts runs only after setup.
        controller = Robolectric.buildActivity(AdminSettingBeaconActivity.class, AppHost.nextStarted()).setup();
        deliverStarts();
        return controller.get();
    }

    private static List<BeaconModel> stored() {
        // Beacons stored locally for the last domain and username saved in the preferences.
        return PunchHistoryDao.getInstance().queryBeaconByDomainAccount(RuntimeEnvironment.getApplication(),
                AppPreferences.getLastDomain(), AppPreferences.getLastUsername());
    }

    private static String rowText(ListView list, int position, int id) {
        // Measures and lays out the list at 480 by 800 so row views exist. position is a child
        // index, which matches the adapter position only while the list is scrolled to the top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void registerTabListsNearbyBeaconsAndRegistersOneWithANameAndARange() throws Exception {
        AdminSettingBeaconActivity screen = openBeaconSettings();
        // The tab strip's first child holds one view per tab, and index 1 is the register tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // The second argument is the minor, checked later as "9" on the stored beacon.
        hear(advertisement("Bcn1", 7, -60));
        hear(advertisement("Bcn2", 9, -60));
        ListView nearby = screen.findViewById(R.id.refresh_list_view);
        AppHost.await(() -> nearby.getAdapter().getCount() == 2);
        // Row 0 is the registered Door beacon, and row 1 is the unregistered one the dialog is
        // opened for.
        assertEquals("Name: Door", rowText(nearby, 0, R.id.tv_beacon_name));
        assertEquals("Registered", rowText(nearby, 0, R.id.tv_beacon_status));
        assertEquals("Not registered", rowText(nearby, 1, R.id.tv_beacon_status));

        nearby.performItemClick(nearby.getChildAt(1), 1, 1);
        // Idling the main looper lets the click show its dialog before the test fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.editTextDialogUserInput);
        EditText range = dialog.findViewById(R.id.editTextDialogRangeInput);
        // The name field starts with the heard name. A blank name, a range of 0 and a range of "."
        // each give a toast and keep the dialog open.
        assertEquals("Bcn2", name.getText().toString());
        name.setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter the beacon name.", ShadowToast.getTextOfLatestToast());
        name.setText("Gate");
        range.setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter the range in meters.", ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes the "." case prove it showed its own toast, not the one left by
        // the 0 case.
        ShadowToast.reset();
        range.setText(".");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter the range in meters.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        range.setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> stored().size() == 2); // back on the list tab, which reloads from the server
        assertEquals(0, screen.viewPager.getCurrentItem());
        // Found by its heard name Bcn2. The typed name, minor 9 and range 5 were stored with it.
        BeaconModel gate = stored().stream().filter(b -> b.getName_default().equals("Bcn2")).findFirst().get();
        assertEquals("Gate", gate.getName_set());
        assertEquals("9", gate.getMinor());
        assertEquals(5f, gate.getRange(), 0f);
    }

    @Test
    public void listTabDeletesTheMarkedBeaconsOnTheServerAndLocally() throws Exception {
        AdminSettingBeaconActivity screen = openBeaconSettings();
        ListView registered = screen.findViewById(R.id.lv_list_beacon);
        AppHost.await(() -> registered.getAdapter().getCount() == 1);
        assertEquals("Door", rowText(registered, 0, R.id.tvName));

        // Clicking the row marks it for the delete menu item.
        registered.performItemClick(registered.getChildAt(0), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        // The wait needs both the toast and the emptied list, and then the local store must be
        // empty too.
        AppHost.await(() -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()) && registered.getAdapter().getCount() == 0);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void deleteEndingWithoutNetworkHidesItsLoader() throws Exception {
        AdminSettingBeaconActivity screen = openBeaconSettings();
        ListView registered = screen.findViewById(R.id.lv_list_beacon);
        AppHost.await(() -> registered.getAdapter().getCount() == 1);

        registered.performItemClick(registered.getChildAt(0), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        // The loader dialog is taken right after delete is chosen, before the networks are
        // removed.
        Dialog loading = ShadowDialog.getLatestDialog();
        // With no networks left mid-delete, the test still expects the "Deleted." toast and the
        // loader hidden.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        AppHost.await(() -> ShadowToast.showedToast("Deleted."));
        assertFalse(loading.isShowing());
    }

    @Test
    public void leavingWhileADeleteIsPendingDropsItsAnswer() throws Exception {
        AdminSettingBeaconActivity screen = openBeaconSettings();
        ListView registered = screen.findViewById(R.id.lv_list_beacon);
        AppHost.await(() -> registered.getAdapter().getCount() == 1);
        // A one-element array so the listener lambda can set the flag.
        boolean[] done = {false};
        // Set only when a DeleteBeaconRequest reports REQUEST_FINISHED. The |= keeps it true once
        // set.
        RequestQueue.RequestEventListener finished = (request, event) ->
                done[0] |= request instanceof DeleteBeaconRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED;
        RequestQueue queue = RequestManager.getInstance(screen).getRequestQueue();
        queue.addRequestEventListener(finished);

        registered.performItemClick(registered.getChildAt(0), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        // The screen is destroyed right after the delete starts. The test passes once that request
        // finishes with no screen left to answer.
        controller.pause().stop().destroy();
        AppHost.await(() -> done[0]);
        // The listener is removed so it does not stay attached to the queue after this test.
        queue.removeRequestEventListener(finished);
    }
}
