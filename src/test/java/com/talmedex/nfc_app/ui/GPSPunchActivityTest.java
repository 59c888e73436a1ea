/*
 * Tests the GPS punch screen against the local test server. admin() registers places over HTTPS as
 * another device, a field user logs in, and Home's GPS button opens the screen once its fragment
 * holds the places. Fixes go through the shadow LocationManager, each one moving the clock forward
 * 1.1 s. Tests then check which panels are visible, what the map holds (read by reflection), the
 * server's answer shown after a confirmed tap, local history and notifications. Permission and
 * mock-location cases are set up on the shadow application, the package manager and AppOpsManager
 * before GPS is tapped.
 */
package com.talmedex.nfc_app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.ui.base.BaseMapFragment;
import com.talmedex.nfc_app.ui.dialog.LoadingDialog;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GPS punch: Home → GPS with Robolectric's LocationManager as the device, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSPunchActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /** Sends a request to the server as the admin from another device, and returns its answer. */
    static String admin(AppHost host, String request) throws Exception {
        // Logs in first; the second call carries only the admin id and relies on that login.
        read(new URL("https://" + host.domain + "/api/login?id=admin&password=admin1234"));
        // Each request string already has its own "?" query, so the id is added with "&".
        return read(new URL("https://" + host.domain + "/api/" + request + "&id=admin"));
    }

    private static String read(URL url) throws Exception {
        // try-with-resources closes the stream, and the body is decoded as UTF-8.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static LocationManager device() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fixes a second and a few metres apart, accurate to 10 m; the screen takes the best of three after its first. */
    static void fix(double lat, double lng, int times) {
        for (int i = 0; i < times; i++) {
            // Each fix is 0.00003° further north; three fixes from 35.0003 give 35.0003, 35.00033
            // and 35.00036, about 3.3 m apart.
            send(location(lat + i * 0.00003, lng));
        }
    }

    static Location location(double lat, double lng) {
        // Moving the shadow clock 1.1 s forward first means that each fix's wall time and elapsed
        // time both increase.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // 10 m accuracy is the same for every fix built here.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void send(Location location) {
        shadowOf(device()).simulateLocation(location);
        AppHost.await(() -> true);
    }

    /** Opens the GPS screen from Home as field (new API, in/out on, AMTS off), with the company's places loaded. */
    private GPSPunchActivity openGps() throws Exception {
        // Head Office is at 35.0,139.0 with a 100 m range; Depot is at 35.01,139.01 with a 50 m
        // range.
        admin(host, "gps/set?name=Head%20Office&gps=35.0,139.0&range=100");
        admin(host, "gps/set?name=Depot&gps=35.01,139.01&range=50");
        Activity home = host.logIn("field", "field1234");
        // Waits until the app setting holds a gps entry before tapping GPS.
        AppHost.await(() -> AppPreferences.loadAppSetting().getSetting("gps") != null);
        home.findViewById(R.id.btn_gps).performClick();
        GPSPunchActivity gps = AppHost.open(AppHost.nextStarted());
        // The fragment's GPS response becomes non-null once the places have loaded.
        AppHost.await(() -> ((GpsPunchFragment) gps.getSupportFragmentManager().findFragmentByTag("GPS_PUNCH_FRAGMENT_TAG")).getGpsResponse() != null);
        return gps;
    }

    /** What the map stand-in keeps, read as a renderer would. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only in the given class, so the caller names the class that
        // declares the field, such as BaseMapFragment.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the button and answers Yes on the confirmation; returns the alert that shows the server's answer. */
    private static String tapAndConfirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The latest dialog right after the tap is the confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a showing dialog that is neither the confirmation nor a LoadingDialog; that is
        // the alert with the server's answer.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != confirm && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private ListHistoryModel history(String user) {
        // Reads the first page of up to 10 history rows for the last domain and the given user.
        return PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(RuntimeEnvironment.getApplication(),
                AppPreferences.getLastDomain(), user, 0, 10);
    }

    @Test
    public void punchInAndOutInsideAPlace() throws Exception {
        GPSPunchActivity gps = openGps();
        // One fix 0.0003° north of Head Office, about 33 m, is inside its 100 m range.
        fix(35.0003, 139.0, 1);
        assertTrue(shown(gps, R.id.layout_button_punch));
        assertTrue(shown(gps, R.id.ln_enter_leave));
        // The map object is a private field on BaseMapFragment, and its markers and circles are
        // fields on GoogleMap.
        GoogleMap map = field(gps.getSupportFragmentManager().findFragmentByTag("GPS_PUNCH_FRAGMENT_TAG"), BaseMapFragment.class, "map");
        List<LatLng> drawn = new ArrayList<>();
        for (Marker marker : GPSPunchActivityTest.<List<Marker>>field(map, GoogleMap.class, "markers")) {
            drawn.add(marker.getPosition());
        }
        // The markers must include both places and the current fix.
        assertTrue(drawn.containsAll(Arrays.asList(new LatLng(35.0, 139.0), new LatLng(35.01, 139.01), new LatLng(35.0003, 139.0))));
        assertEquals(new LatLng(35.0, 139.0), GPSPunchActivityTest.<List<Circle>>field(map, GoogleMap.class, "circles").get(0).getCenter());

        assertEquals(gps.getString(R.string.punch_in_success_content), tapAndConfirm(gps, R.id.btn_punch_in));
        assertEquals(gps.getString(R.string.punch_out_success_content), tapAndConfirm(gps, R.id.btn_punch_out));
        // Both punches are saved locally, and each one posts a notification.
        assertEquals(2, history("field").getSize());
        NotificationManager notifications = (NotificationManager) gps.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    /** Metres north of Head Office (35.0, 139.0; range 100 m), on a 6371 km earth. */
    private static double north(double metres) {
        // Metres over the radius gives radians; for example 100.05 m is about 0.000900° of
        // latitude.
        return 35.0 + Math.toDegrees(metres / 6371000);
    }

    @Test
    public void noPunchOutsideEveryRangeUpToItsEdge() throws Exception {
        GPSPunchActivity gps = openGps();
        // 100.05 m is just past the 100 m edge, so the punch, enter/leave and AMTS panels all stay
        // hidden.
        send(location(north(100.05), 139.0));
        assertFalse(shown(gps, R.id.layout_button_punch));
        assertFalse(shown(gps, R.id.ln_enter_leave));
        assertFalse(shown(gps, R.id.layout_amts));

        // Three fixes inside the range, the last at 99.95 m, just inside the edge, after which the
        // punch buttons show.
        send(location(north(97), 139.0));
        send(location(north(98.5), 139.0));
        send(location(north(99.95), 139.0));
        assertTrue(shown(gps, R.id.layout_button_punch));
    }

    @Test
    public void reportsEnteringAndLeavingAPlace() throws Exception {
        GPSPunchActivity gps = openGps();
        fix(35.0003, 139.0, 1);
        assertEquals(gps.getString(R.string.gps_enter_success), tapAndConfirm(gps, R.id.btn_report_enter));
        // A second enter in a row gets the double-enter answer; all three reports are saved, so
        // history holds 3.
        assertEquals(gps.getString(R.string.gps_enter_double), tapAndConfirm(gps, R.id.btn_report_enter));
        assertEquals(gps.getString(R.string.gps_leave_success), tapAndConfirm(gps, R.id.btn_report_leave));
        assertEquals(3, history("field").getSize());
    }

    /** Location is not allowed yet: GPS asks for it, the user allows it, and the next tap opens the screen. */
    @Test
    public void locationAllowedWhenGpsAsksOpensTheScreenOnTheNextTap() {
        Activity home = host.logIn("field", "field1234");
        AppHost.await(() -> AppPreferences.loadAppSetting().getSetting("gps") != null);
        // Denies both location permissions, so tapping GPS asks for them instead of opening the
        // screen.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home.findViewById(R.id.btn_gps).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The request code shows that the request came from the location check.
        assertEquals(BaseActivity.RC_LOCATION, asked.requestCode);

        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        // Both permissions are granted in the shadow before the result callback, so the next tap
        // finds them allowed.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        home.findViewById(R.id.btn_gps).performClick();
        assertEquals(GPSPunchActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /** An app that asks to mock locations, allowed to or not. */
    private static void installMocker(String name, int uid, int mode) {
        // A package that asks for mock location, given the uid and app-op mode passed in.
        PackageInfo mocker = new PackageInfo();
        mocker.packageName = name;
        mocker.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        mocker.applicationInfo = new ApplicationInfo();
        mocker.applicationInfo.packageName = mocker.packageName;
        mocker.applicationInfo.uid = uid;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(mocker);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, uid, mocker.packageName, mode);
    }

    /** The allowed mock location app comes first in the list, another that asks but is not allowed after it. */
    @Test
    public void anAllowedMockAppKeepsGpsClosedWhateverAppsFollowIt() {
        Activity home = host.logIn("field", "field1234");
        AppHost.await(() -> AppPreferences.loadAppSetting().getSetting("gps") != null);
        // The first mocker is allowed and the second is errored.
        installMocker("com.example.fakegps", 12345, AppOpsManager.MODE_ALLOWED);
        installMocker("com.example.tracker", 12346, AppOpsManager.MODE_ERRORED);
        home.findViewById(R.id.btn_gps).performClick();
        // GPS refuses with the mock-location warning and starts no activity.
        assertEquals(home.getString(R.string.str_gps_choose_nothing_mock_location),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(home.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mockFixWarnsAndStopsUpdatesUntilTheProviderChanges() throws Exception {
        GPSPunchActivity gps = openGps();
        // A first fix at 35.005 is about 556 m north of Head Office, outside both ranges.
        fix(35.005, 139.0, 1);
        installMocker("com.example.fakegps", 12345, AppOpsManager.MODE_ALLOWED);

        // A mock-flagged fix at Head Office's centre brings up the warning.
        Location mock = location(35.0, 139.0);
        mock.setMock(true);
        send(mock);
        assertEquals(gps.getString(R.string.str_gps_choose_nothing_mock_location),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Real fixes inside the range are ignored after that, so the buttons stay hidden.
        fix(35.0003, 139.0, 3);
        assertFalse(shown(gps, R.id.layout_button_punch));

        // A providers-changed broadcast restarts updates, and three fixes inside the range then
        // show the buttons.
        gps.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        fix(35.0003, 139.0, 3);
        assertTrue(shown(gps, R.id.layout_button_punch));
    }
}
