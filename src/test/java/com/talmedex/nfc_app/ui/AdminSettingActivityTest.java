/*
 * Tests the admin settings hub: which rows its list shows for the new-API admin login and the
 * old-API boss login, and which activity each row starts. The static helpers openHub, rows and tap
 * are also called by AdminSettingAccessActivityTest to reach the punch-methods screen. Before the
 * GPS row opens, it is checked against two refusals: a denied fine-location permission leads to a
 * permission request, and an installed package asking for mock locations leads to no activity at
 * all.
 */
package com.talmedex.nfc_app.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.MenuItemModel;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home menu → Admin settings: the rows this build and API offer, each opening its screen after the
 * checks the hub makes first.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSettingActivityTest {

    /**
     * Rule giving each test its server and domain. openHub receives it as a parameter so other
     * test classes can pass their own.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * The Robolectric application, used to deny permissions and install packages for the hub's
     * checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs in, opens Home and taps Admin settings; gives the hub once it has loaded the access flags. */
    static AdminSettingActivity openHub(AppHost host, String user, String password) {
        // Permissions are granted before the login screen is built.
        AppHost.grantStartPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.typeLogin(login, host.domain, user, password);
        HomeActivity home = AppHost.open(AppHost.nextStarted());
        // The settings menu is used only once AppPreferences reports the admin check.
        AppHost.await(AppPreferences::isAdminChecked);
        ((Toolbar) home.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        AdminSettingActivity hub = AppHost.open(AppHost.nextStarted());
        AppHost.await(() -> true);
        return hub;
    }

    /**
     * Names are read in adapter order, so the lists compared in the tests are order-sensitive.
     * Every item must be a MenuItemModel.
     */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MenuItemModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the row with this name; gives the app's screen that it starts, or null for the system's. */
    static String tap(ListView list, String name) {
        // An unknown name gives indexOf -1, which is then passed as the click position.
        list.performItemClick(null, rows(list).indexOf(name), 0);
        Intent next = AppHost.nextStarted();
        // An intent with no component, as in the denied-location case below, gives null.
        return next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void newApiHubListsItsRowsAndEachOpensItsScreen() {
        AdminSettingActivity hub = openHub(host, "admin", "admin1234");
        ListView list = hub.findViewById(R.id.lv_setting);
        // no NFC row: this build's package is not the one the code's check names
        assertEquals(Arrays.asList("GPS places", "Wi-Fi networks", "Beacons", "Punch methods"), rows(list));

        // With fine location denied, the GPS tap yields a component-less intent and a request for
        // that permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(tap(list, "GPS places"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        // Permissions are granted again so the later taps get past this check.
        AppHost.grantStartPermissions();

        // an app that gives mock locations keeps the GPS screen closed
        PackageInfo mocker = new PackageInfo();
        // A package asking for ACCESS_MOCK_LOCATION is enough for the hub to refuse the GPS
        // screen.
        mocker.packageName = "com.example.mocker";
        mocker.applicationInfo = new ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(mocker);
        // Position 0 is the GPS row, per the list asserted above. No activity may start while the
        // package is installed.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Removing the package lets the GPS tap succeed below.
        shadowOf(app.getPackageManager()).removePackage(mocker.packageName);

        assertEquals(AdminSettingGPSActivity.class.getName(), tap(list, "GPS places"));
        assertEquals(AdminSettingWifiActivity.class.getName(), tap(list, "Wi-Fi networks"));
        assertEquals(AdminSettingBeaconActivity.class.getName(), tap(list, "Beacons"));
        assertEquals(AdminSettingAccessActivity.class.getName(), tap(list, "Punch methods"));
    }

    @Test
    public void oldApiHubHasNoBeaconRow() {
        AdminSettingActivity hub = openHub(host, "boss", "boss1234");
        // The boss login's list differs from the admin's only by the missing Beacons row.
        assertEquals(Arrays.asList("GPS places", "Wi-Fi networks", "Punch methods"), rows(hub.findViewById(R.id.lv_setting)));
    }
}
