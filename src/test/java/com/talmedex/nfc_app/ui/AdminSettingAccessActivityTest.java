/*
 * Drives the punch-methods screen through Robolectric. Each test logs in through the admin hub,
 * reads the switch preferences by key from the screen's list adapter, taps some of them and saves
 * through the toolbar's save item. Results are checked three ways: the flags the server returns to
 * a fresh GetAccessRequest, the beacon_auto value in the saved app settings, and the action of the
 * last service intent started. Per the test names, the admin login exercises the new-API path and
 * the boss login the old-API path. The helpers find each switch by its key, never by a fixed
 * position.
 */
package com.talmedex.nfc_app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.access.GetAccessRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Admin settings → Punch methods: the switches loaded from the server, changed and saved, with the
 * stand-in server and the app's beacon service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSettingAccessActivityTest {

    /**
     * JUnit rule shared by every test here. openAccess hands it to the hub helper, and the
     * refused-save test swaps its server for a new one.
     */
    @Rule
    public AppHost host = new AppHost();

    /** Opens the hub as this user and taps its access row; gives the access screen the app starts. */
    private ActivityController<AdminSettingAccessActivity> openAccess(String user, String password) {
        // The hub is reached with the same login and tap helpers the hub's own tests use.
        AdminSettingActivity hub = AdminSettingActivityTest.openHub(host, user, password);
        // The hub's row tap must have started this exact activity, or the test fails before the
        // screen is built.
        assertEquals(AdminSettingAccessActivity.class.getName(),
                AdminSettingActivityTest.tap(hub.findViewById(R.id.lv_setting), "Punch methods"));
        // The screen is built from an intent of its own, not from the one the tap started. setup
        // runs it through create, start and resume.
        ActivityController<AdminSettingAccessActivity> access = Robolectric.buildActivity(AdminSettingAccessActivity.class,
                new Intent(hub, AdminSettingAccessActivity.class)).setup();
        AppHost.await(() -> true);
        return access;
    }

    /**
     * Casts the adapter item found by its key, so the key must belong to a SwitchPreference or the
     * cast fails.
     */
    private static SwitchPreference switchOf(AdminSettingAccessActivity screen, String key) {
        return (SwitchPreference) list(screen).getAdapter().getItem(position(screen, key));
    }

    /** Taps the switch of this key in the screen's list. */
    private static void tap(AdminSettingAccessActivity screen, String key) {
        // Clicks with a null view at the position found by key, so the tests do not depend on the
        // order the preferences appear in.
        list(screen).performItemClick(null, position(screen, key), 0);
    }

    private static ListView list(AdminSettingAccessActivity screen) {
        // The preferences are read from the list under the platform id android.R.id.list.
        return screen.findViewById(android.R.id.list);
    }

    /**
     * Scans from position 0 until an item's key matches. There is no end check, so a key that is
     * absent runs past the last item and the adapter throws.
     */
    private static int position(AdminSettingAccessActivity screen, String key) {
        int i = 0;
        while (!key.equals(((Preference) list(screen).getAdapter().getItem(i)).getKey())) {
            i++;
        }
        return i;
    }

    /**
     * Fires the save item through the toolbar menu directly instead of clicking a view.
     */
    private static void save(AdminSettingAccessActivity screen) {
        ((Toolbar) screen.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.menu_save_access, 0);
    }

    /** The access flags the server keeps, as the old API's request reads them. */
    private static Map<String, String> serverAccess(AdminSettingAccessActivity screen) {
        // LinkedHashMap keeps the server's row order, so toString in the tests compares a fixed
        // sequence such as {nfc=y, gps=y, wifi=n, beacon=y, beacon_auto=n}.
        Map<String, String> flags = new LinkedHashMap<>();
        // A one-element array lets the response lambda store its result, since a captured local
        // must be effectively final. The error listener does nothing, so a failed request leaves
        // rows[0] null.
        List<AccessModel>[] rows = new List[1];
        RequestManager.getInstance(screen).addToRequestQueue(new GetAccessRequest(screen, r -> rows[0] = r.getData(), e -> { }));
        AppHost.await(() -> rows[0] != null);
        // Each row's name becomes the key and its use flag the value. A duplicate name keeps its
        // first position but the last value.
        rows[0].forEach(row -> flags.put(row.getName(), row.getUse()));
        return flags;
    }

    private static Intent lastStartedService() {
        // Every service the application has started so far. An empty list would throw on index -1.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    public void newApiSwitchesAreLoadedAndSavedAndBeaconAutoStopsTheService() {
        AdminSettingAccessActivity screen = openAccess("admin", "admin1234").get();
        assertTrue(switchOf(screen, "key_pref_wifi").isChecked());
        assertTrue(switchOf(screen, "key_pref_beacon_auto").isChecked());

        // Both switches start checked, so one tap each turns wifi and beacon_auto off.
        tap(screen, "key_pref_wifi");
        tap(screen, "key_pref_beacon_auto");
        save(screen);
        AppHost.await(() -> screen.getString(R.string.str_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        // Only the two tapped flags became n. nfc, gps and beacon stay y.
        assertEquals("{nfc=y, gps=y, wifi=n, beacon=y, beacon_auto=n}", serverAccess(screen).toString());
        // With beacon_auto off, the local setting is 0 and the last intent sent to BeaconService
        // asks it to stop.
        assertEquals(0, AppPreferences.loadAppSetting().getAttr().getBeacon_auto());
        assertEquals(BeaconService.class.getName(), lastStartedService().getComponent().getClassName());
        assertEquals("ACTION_STOP_BEACON_SERVICE", lastStartedService().getAction());
    }

    @Test
    public void oldApiSwitchesComeFromTheAccessRequestAndBeaconAutoStartsTheService() {
        AdminSettingAccessActivity screen = openAccess("boss", "boss1234").get();
        assertTrue(switchOf(screen, "key_pref_gps").isChecked());
        assertTrue(switchOf(screen, "key_pref_beacon_auto").isChecked());

        // Only gps is tapped. beacon_auto stays on, so the stored setting is 1 and the service is
        // told to start.
        tap(screen, "key_pref_gps");
        save(screen);
        // This path is checked by the screen finishing, not by the success toast.
        AppHost.await(screen::isFinishing);
        assertEquals("{nfc=y, gps=n, wifi=y, beacon=y, beacon_auto=y}", serverAccess(screen).toString());
        assertEquals(1, AppPreferences.loadAppSetting().getAttr().getBeacon_auto());
        assertEquals("ACTION_START_BEACON_SERVICE", lastStartedService().getAction());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        ActivityController<AdminSettingAccessActivity> controller = openAccess("admin", "admin1234");
        AdminSettingAccessActivity screen = controller.get();
        // One pause and resume cycle runs before any change is made.
        controller.pause().resume();
        tap(screen, "key_pref_gps");
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.str_save_change), shadowOf(ask).getMessage());
        // The negative answer leaves without saving, so the server still reports gps=y once the
        // screen has finished.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.await(screen::isFinishing);
        assertEquals("y", serverAccess(screen).get("gps"));
    }

    @Test
    public void saveRefusedByTheServerShowsItsToastAndStays() throws Exception {
        AdminSettingAccessActivity screen = openAccess("admin", "admin1234").get();
        // the server restarts and no longer knows the login
        int port = host.server.port();
        // The new server starts on the same port, so the app's requests still reach it.
        host.server.stop();
        host.server = GroupwareServer.start(port);
        tap(screen, "key_pref_gps");
        // A change is made first, so save has something to send.
        save(screen);
        AppHost.await(() -> screen.getString(R.string.str_save_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast the screen stays open.
        assertFalse(screen.isFinishing());
    }
}
