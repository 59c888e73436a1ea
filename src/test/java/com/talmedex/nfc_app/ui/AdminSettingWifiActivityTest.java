/*
 * Tests the admin Wi-Fi screen under Robolectric. Each test seeds access points through
 * WifiPunchActivityTest.logIn, goes Home → settings → the Wi-Fi row, and builds the Wi-Fi activity
 * from the intent that row started. Scan results are set on the shadow WifiManager and reach the
 * screen either through its own scanning or through a SCAN_RESULTS_AVAILABLE broadcast followed by
 * idling the main looper. What the server holds is read back with GetListWifiRequest. The
 * controller field is shared by openAdminWifi and the @After teardown.
 */
package com.talmedex.nfc_app.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.GetListWifiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talmedex.nfc_app.ui.WifiPunchActivityTest.accessPoint;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Admin settings → Wi-Fi: the registered access points (list tab) and the scan (settings tab), with the
 * stand-in server and Robolectric's Wi-Fi shadows as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSettingWifiActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The same application the screen runs in, so shadow settings on this WifiManager reach the
     * screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Set in openAdminWifi; leave() uses it, so every test here must open the screen.
     */
    private ActivityController<AdminSettingWifiActivity> controller;

    /** Stops the screen, and with it the scan thread. */
    @After
    public void leave() {
        // Takes the screen through the rest of its lifecycle after each test.
        controller.pause().stop().destroy();
    }

    @Test
    public void markedAccessPointsAreDeletedAndTheRestKept() {
        // The first access point is Office, ending :01, and the second is Lobby, ending :02.
        AdminSettingWifiActivity screen = openAdminWifi(accessPoint("Office", "aa:bb:cc:dd:ee:01"),
                accessPoint("Lobby", "aa:bb:cc:dd:ee:02"));
        ListView saved = screen.findViewById(R.id.lv_list_wifi);
        AppHost.await(() -> saved.getAdapter().getCount() == 2);

        // Deleting with nothing marked only shows a toast, and the server keeps both MACs.
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        assertEquals(screen.getString(R.string.str_choose_item_for_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"), serverMacs(screen));

        // Marking row 0 (Office) and deleting again leaves only Lobby, both in the adapter and on
        // the server.
        saved.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        AppHost.await(() -> screen.getString(R.string.str_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("Lobby", ((WifiModel) saved.getAdapter().getItem(0)).getWifiName());
        assertEquals(Arrays.asList("aa:bb:cc:dd:ee:02"), serverMacs(screen));
    }

    @Test
    public void selectedScannedAccessPointsAreAddedOnceEach() {
        // The current connection's SSID is Office, so scan rows for Office get the connected
        // suffix.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Office");
        shadowOf(wifi).setConnectionInfo(connected);
        AdminSettingWifiActivity screen = openAdminWifi(accessPoint("Office", "aa:bb:cc:dd:ee:01"));
        ListView saved = screen.findViewById(R.id.lv_list_wifi);
        // The registered list must load before the test switches tabs.
        AppHost.await(() -> saved.getAdapter().getCount() == 1);

        // Two access points of the office's network and a guest one, seen in two scans.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Office", "aa:bb:cc:dd:ee:01"),
                scanResult("Office", "aa:bb:cc:dd:ee:02"), scanResult("Guest", "aa:bb:cc:dd:ee:03")));
        // Moving to the settings tab brings up the scan list, which must show all three results.
        ViewPager pager = screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        ListView scanned = screen.findViewById(R.id.lv_wifi);
        AppHost.await(() -> scanned.getAdapter().getCount() == 3);
        // The broadcast makes the screen refresh its rows; idling the main looper runs the
        // receiver before the asserts.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1, the second Office access point, carries the connected suffix; row 2 is Guest.
        assertEquals("Office" + screen.getString(R.string.text_connected), rowName(scanned, 1));
        assertEquals("Guest", rowName(scanned, 2));

        // Rows 0 and 1 are both Office: :01 is already registered and :02 is new.
        scanned.performItemClick(null, 0, 0);
        scanned.performItemClick(null, 1, 1);
        // Saving adds only :02, so the server holds each MAC once and the list grows from 1 to 2.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        AppHost.await(() -> screen.getString(R.string.str_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // After a save the pager is back on the list tab.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, saved.getAdapter().getCount());
        assertEquals(Arrays.asList("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"), serverMacs(screen));
    }

    @Test
    public void scanStartsAgainWhenTheScreenComesBack() {
        AdminSettingWifiActivity screen = openAdminWifi();
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // A full stop and restart while on the scan tab; results set only afterwards must still
        // appear, so scanning has to resume with the screen.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Lobby", "aa:bb:cc:dd:ee:02")));
        ListView scanned = screen.findViewById(R.id.lv_wifi);
        AppHost.await(() -> scanned.getAdapter().getCount() == 1);
    }

    /** Logs in as the admin with these access points registered, then Home → Admin settings → Wi-Fi. */
    private AdminSettingWifiActivity openAdminWifi(WifiModel... registered) {
        // Scans start empty, so no row appears before a test sets its own results.
        shadowOf(wifi).setScanResults(new ArrayList<>());
        HomeActivity home = WifiPunchActivityTest.logIn(host, "admin", "admin1234", registered);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolBar)).getMenu();
        // The settings item shows up only once login has finished, so the test waits for it to be
        // present and visible.
        AppHost.await(() -> menu.findItem(R.id.menu_settings) != null && menu.findItem(R.id.menu_settings).isVisible());
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // Settings opens from the intent Home started; the Wi-Fi screen is then built from the
        // intent that settings starts in turn.
        AdminSettingActivity settings = AppHost.open(AppHost.nextStarted());
        ListView rows = settings.findViewById(R.id.lv_setting);
        for (int i = 0; i < rows.getCount(); i++) {
            // Clicks every row whose item id is 3, passing that id to the click.
            if (rows.getItemIdAtPosition(i) == 3) {
                rows.performItemClick(null, i, 3);
            }
        }
        // Building from the started intent keeps whatever extras the settings screen put on it.
        controller = Robolectric.buildActivity(AdminSettingWifiActivity.class, AppHost.nextStarted()).setup();
        return controller.get();
    }

    private static ScanResult scanResult(String ssid, String bssid) {
        // Only SSID and BSSID are set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    private static String rowName(ListView list, int position) {
        // Asks the adapter for a fresh row view, so the name can be read without laying out the
        // list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.wifi_name_admin))
                .getText().toString();
    }

    /** The MACs the server now holds, asked with the app's own list request. */
    private static List<String> serverMacs(Context context) {
        List<String> macs = new ArrayList<>();
        boolean[] done = {false};
        // The MACs come from the response row's list in server order; the wait passes only on
        // success.
        RequestManager.getInstance(context).addToRequestQueue(new GetListWifiRequest(context, response -> {
            response.getRow().getList().forEach(accessPoint -> macs.add(accessPoint.getWifiMac()));
            done[0] = true;
        }, error -> { }));
        AppHost.await(() -> done[0]);
        return macs;
    }
}
