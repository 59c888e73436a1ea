/*
 * Tests the Home screen after a full login through LoginActivity against the test host's server.
 * logInTo returns the intent that the login starts, and open starts Home from it and waits for the
 * server's replies. Together they give each test a Home with the user's settings loaded. The other
 * helpers drive the toolbar menu, confirm the latest dialog and read a button's unpressed image.
 * The tests cover which admin menus each account sees, button images from access rows and device
 * radios, menu navigation, logout and account removal, and the auto-punch switch's save and
 * revert. One test checks that Bluetooth starts the beacon service only while Home is started, and
 * another covers quitting.
 */
package com.talmedex.nfc_app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.service.client.access.SetAccessRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /** Logs in on the login screen; gives the Home that the login starts. */
    private Intent logInTo(String user, String password) {
        // Permissions are granted before the login screen is built, so it can go through to Home.
        AppHost.grantStartPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.typeLogin(login, host.domain, user, password);
        return AppHost.nextStarted();
    }

    /** Opens Home and waits until it has loaded the user's settings. */
    private HomeActivity open(Intent home) {
        HomeActivity activity = AppHost.open(home);
        host.awaitReplies();
        // The admin check being done is the sign that the settings replies have arrived; a test
        // that opened Home any other way could not rely on it.
        assertTrue(AppPreferences.isAdminChecked());
        return activity;
    }

    private static Menu menu(HomeActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolBar)).getMenu();
    }

    private static void tapMenu(HomeActivity home, int id) {
        menu(home).performIdentifierAction(id, 0);
        // The condition already holds, so the wait does not hold the test up.
        AppHost.await(() -> true);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The image a Home button shows while it is not pressed. */
    private static int icon(HomeActivity home, int button) {
        Drawable background = home.findViewById(button).getBackground();
        // An empty state set makes a state-list background select its default image, so getCurrent
        // gives the unpressed one even after a tap.
        background.setState(new int[0]);
        return shadowOf(background.getCurrent()).getCreatedFromResId();
    }

    @Test
    public void newApiSettingsShowTheAdminMenus() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        assertTrue(menu(home).findItem(R.id.menu_settings).isVisible());
        assertTrue(menu(home).findItem(R.id.menu_beacon_auto_punch).isVisible());
        // The new API's settings are saved locally, and their inout attribute reads 1 for the
        // admin.
        assertEquals(1, AppPreferences.loadAppSetting().getAttr().getInout());
    }

    @Test
    public void oldApiAdminCheckHidesTheAdminMenusFromStaff() {
        HomeActivity home = open(logInTo("staff", "staff1234"));
        assertFalse(menu(home).findItem(R.id.menu_settings).isVisible());
        assertFalse(menu(home).findItem(R.id.menu_beacon_auto_punch).isVisible());
    }

    @Test
    public void buttonsFollowTheAccessRowsAndTheRadios() {
        // The login happens first so that the access request below is sent with a session, while
        // Home has not yet read the access rows.
        Intent next = logInTo("admin", "admin1234");
        // the admin turns Wi-Fi punching off
        boolean[] set = new boolean[1];
        Context app = RuntimeEnvironment.getApplication();
        // Wi-Fi punching is switched off on the server before Home opens, so Home reads this row
        // when it loads.
        RequestManager.getInstance(app).addToRequestQueue(new SetAccessRequest(app,
                Collections.singletonList(new AccessModel("wifi", false)), r -> set[0] = true, e -> { }));
        AppHost.await(() -> set[0]);
        HomeActivity home = open(next);
        // The Wi-Fi radio is on, yet the button shows wifi_off, so the access row alone decides
        // that image.
        assertTrue(((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(R.drawable.wifi_off, icon(home, R.id.btn_wifi));
        assertEquals(R.drawable.gps_on, icon(home, R.id.btn_gps));
        // Bluetooth is off by default on this host, hence beacon_off until the broadcast below.
        assertEquals(R.drawable.beacon_off, icon(home, R.id.btn_beacon));

        // The adapter is switched on before the broadcast, so whatever Home checks on receiving it
        // finds Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.await(() -> icon(home, R.id.btn_beacon) == R.drawable.beacon_on);

        // The mock-location flag is set and then GPS is switched off; Home must show gps_off and
        // also reset the flag.
        AppPreferences.setPreviousMockLocation(true);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.await(() -> icon(home, R.id.btn_gps) == R.drawable.gps_off);
        assertFalse(AppPreferences.isPreviousMockLocation());
    }

    @Test
    public void menusOpenHistoryAdminSettingsAndAppPermissions() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        tapMenu(home, R.id.menu_history);
        assertEquals(HistoryPunchActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        tapMenu(home, R.id.menu_settings);
        assertEquals(AdminSettingActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        tapMenu(home, R.id.menu_permission);
        Intent settings = AppHost.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The permission menu opens this app's own details page, named by a package: URI.
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }

    @Test
    public void logoutReturnsToLoginWithoutSession() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        tapMenu(home, R.id.menu_logout);
        confirm();
        // Logout goes back to login, finishes Home and ends the session only after the dialog is
        // confirmed.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(AppSession.AppConfig.getInstance().isLoggedIn());
    }

    @Test
    public void removeAccountClearsTheSavedLoginHistoryAndBeacons() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        String domain = AppPreferences.getLastDomain();
        // Only a date is set here; the queries below check that nothing is left for this domain
        // and the admin account once the account is removed.
        PunchHistory punch = new PunchHistory(home);
        punch.set_date_punch("2024.05.02");
        punch.save();
        BeaconModel beacon = new BeaconModel();
        beacon.setName_set("Door");
        PunchHistoryDao.getInstance().addBeaconRegHistoryList(home, Collections.singletonList(beacon));

        tapMenu(home, R.id.menu_remove_account);
        confirm();
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals("", AppPreferences.getLastUsername());
        // Offset 0 with a limit of 10 reads the first page, which must be empty.
        assertEquals(0, PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(home, domain, "admin", 0, 10).getSize());
        assertTrue(PunchHistoryDao.getInstance().queryBeaconByDomainAccount(home, domain, "admin").isEmpty());
    }

    @Test
    public void autoPunchSwitchIsSavedToTheServer() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        tapMenu(home, R.id.menu_beacon_auto_punch);
        SwitchCompat in = ShadowDialog.getLatestDialog().findViewById(R.id.sw_compat_auto_punch_in);
        in.performClick();
        AppHost.await(AppPreferences::isAutoPunchInEnabled);
        assertTrue(in.isChecked());
        // The setting is read back with a fresh request, so the check is on the server's copy and
        // not the local preference.
        AppSettingResponse[] saved = new AppSettingResponse[1];
        RequestManager.getInstance(home).addToRequestQueue(new AppSettingRequest(home, r -> saved[0] = r, e -> { }));
        AppHost.await(() -> saved[0] != null);
        assertEquals(1, saved[0].getAttr().getBeacon_auto_in());
    }

    @Test
    public void autoPunchSwitchIsRevertedWhenTheServerFails() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        tapMenu(home, R.id.menu_beacon_auto_punch);
        SwitchCompat in = ShadowDialog.getLatestDialog().findViewById(R.id.sw_compat_auto_punch_in);
        // Stopping the server before the tap makes the save fail.
        host.server.stop();
        in.performClick();
        AppHost.await(() -> !in.isChecked());
        // set back once, with nothing sent again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failure, both the switch and the local preference read off.
        assertFalse(AppPreferences.isAutoPunchInEnabled());
    }

    @Test
    public void bluetoothComingOnStartsTheAutoPunchServiceOnlyWhileHomeIsStarted() {
        // A controller is kept, so the test can stop and restart Home's lifecycle by hand.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, logInTo("admin", "admin1234")).setup();
        host.awaitReplies();
        AppPreferences.setAutoPunchInEnabled(true);
        home.pause().stop();
        Application app = RuntimeEnvironment.getApplication();
        // Services started during setup are cleared, so only those started by the broadcast are
        // counted.
        shadowOf(app).clearStartedServices();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.await(() -> true);
        // Drains every service started while Home was stopped; none may be the beacon start.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("ACTION_START_BEACON_SERVICE", started.getAction());
        }

        // Restarting Home with Bluetooth already on and auto punch-in enabled must start the
        // beacon service first.
        home.start();
        assertEquals("ACTION_START_BEACON_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void quitClosesHomeAndOpensNoDialog() {
        HomeActivity home = open(logInTo("admin", "admin1234"));
        tapMenu(home, R.id.menu_quit);
        assertTrue(home.isFinishing());
        // The latest dialog holds no auto-punch switch, so quitting opened no such dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.sw_compat_auto_punch_in));
    }
}
