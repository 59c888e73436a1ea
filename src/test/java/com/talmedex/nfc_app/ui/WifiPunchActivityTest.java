/*
 * Tests Wi-Fi punching end to end. The server is given a list of access points, Robolectric's
 * WifiManager shadow reports a connected BSSID, and Home's Wi-Fi button starts WifiPunchActivity.
 * punch taps a punch button, confirms the dialog, and waits for the answer dialog, whose message
 * the tests compare with the app's strings. The controller field carries the activity from
 * openWifiPunch to a test so it can be recreated. logIn and accessPoint are package-visible and
 * static, taking the host as an argument, so other tests can call them.
 */
package com.talmedex.nfc_app.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.DeleteWifiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.dialog.LoadingDialog;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home → Wi-Fi → the company's access points → punch in or out → confirm, with the stand-in server and
 * Robolectric's Wi-Fi shadows as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPunchActivityTest {

    /**
     * Kept in lower case, while openWifiPunch registers it in capitals. The first test's success
     * therefore needs the app to match MAC addresses regardless of case.
     */
    private static final String OFFICE_MAC = "aa:bb:cc:dd:ee:01";

    @Rule
    public AppHost host = new AppHost();

    /**
     * Set by openWifiPunch; oldApiPunchesWithTheOldRequestAfterTheScreenTurns recreates the
     * activity through it.
     */
    private ActivityController<WifiPunchActivity> controller;

    @Test
    public void punchInAndOutAtARegisteredAccessPoint() {
        WifiPunchActivity screen = openWifiPunch("admin", "admin1234", OFFICE_MAC);

        assertEquals(screen.getString(R.string.punch_in_success_content), punch(screen, R.id.btn_punch_in));
        // A second punch-in is answered with the already-punched message, not success.
        assertEquals(screen.getString(R.string.punch_in_already), punch(screen, R.id.btn_punch_in));
        assertEquals(screen.getString(R.string.punch_out_success_content), punch(screen, R.id.btn_punch_out));
        // Three history rows for three punches, the repeated punch-in included. The query reads
        // from offset 0, up to 10 rows.
        assertEquals(3, PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(screen,
                AppPreferences.getDomain(), "admin", 0, 10).getSize());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each of the three answers also posts one notification.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void unknownAccessPointSendsNothing() {
        WifiPunchActivity screen = openWifiPunch("admin", "admin1234", "aa:bb:cc:dd:ee:99");
        screen.findViewById(R.id.btn_punch_in).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String notMatch = screen.getString(R.string.str_wifi_not_match);
        // Waits until the latest toast says the Wi-Fi does not match.
        AppHost.await(() -> notMatch.equals(ShadowToast.getTextOfLatestToast()));
        // The confirm is still the latest dialog, so no loading or answer dialog was opened after
        // it.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());

        // Nothing reached the server: at the office, the day's first punch-in is still to come.
        connectTo(OFFICE_MAC);
        assertEquals(screen.getString(R.string.punch_in_success_content), punch(screen, R.id.btn_punch_in));
    }

    @Test
    public void oldApiPunchesWithTheOldRequestAfterTheScreenTurns() {
        // Logs in as staff rather than admin; the punch must still succeed after the activity is
        // recreated.
        openWifiPunch("staff", "staff1234", OFFICE_MAC);
        // recreate() rebuilds the activity as after a rotation, and shown waits for the new
        // instance to load the list again before punching.
        WifiPunchActivity screen = shown(controller.recreate().get());
        assertEquals(screen.getString(R.string.punch_in_success_content), punch(screen, R.id.btn_punch_in));
    }

    /**
     * Logs in through the login screen, and has the server hold these access points, sent with the
     * app's own request as its admin screens send them.
     */
    static HomeActivity logIn(AppHost host, String user, String password, WifiModel... registered) {
        HomeActivity home = host.logIn(user, password);
        ListWifiModel list = new ListWifiModel();
        for (WifiModel accessPoint : registered) {
            list.add(accessPoint);
        }
        // A one-element array, because a lambda can only capture effectively final locals but can
        // still set an element.
        boolean[] saved = {false};
        // The error listener is empty, so a failed request leaves saved false, and the wait below
        // never sees it turn true.
        RequestManager.getInstance(home).addToRequestQueue(new DeleteWifiRequest(home, list,
                response -> saved[0] = response.getCode() == 1, error -> { }));
        AppHost.await(() -> saved[0]);
        return home;
    }

    static WifiModel accessPoint(String name, String mac) {
        WifiModel accessPoint = new WifiModel();
        accessPoint.setWifiName(name);
        accessPoint.setWifiMac(mac);
        return accessPoint;
    }

    /** The office registered (its MAC in capitals), the device connected to the MAC, Home's Wi-Fi button tapped. */
    private WifiPunchActivity openWifiPunch(String user, String password, String connectedMac) {
        HomeActivity home = logIn(host, user, password, accessPoint("Office", OFFICE_MAC.toUpperCase()));
        connectTo(connectedMac);
        home.findViewById(R.id.btn_wifi).performClick();
        // The intent Home's button started is built into the activity, and setup() runs it through
        // create, start and resume.
        controller = Robolectric.buildActivity(WifiPunchActivity.class, AppHost.nextStarted()).setup();
        return shown(controller.get());
    }

    /** The screen once the server's list shows in it. */
    private static WifiPunchActivity shown(WifiPunchActivity screen) {
        ListView list = screen.findViewById(R.id.lv_wifi_client);
        // Waits until the adapter holds exactly one row, the one access point registered in
        // openWifiPunch.
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return screen;
    }

    private static void connectTo(String bssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadow returns this BSSID from getConnectionInfo, and each call replaces the
        // previous connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Taps the button, confirms, and gives the message of the dialog that the server's answer brings. */
    private static String punch(WifiPunchActivity screen, int button) {
        screen.findViewById(button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is the first dialog after the confirm that is not a LoadingDialog, so a
        // loading dialog shown in between is skipped.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog));
        // Returns the answer dialog's message as a String.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
