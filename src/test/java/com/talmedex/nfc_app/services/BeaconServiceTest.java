package com.talmedex.nfc_app.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.melrelix.beaconset.MinewBeaconManager;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.RegistBeaconRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import server.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic beacon punch, with Robolectric's Bluetooth LE scanner, alarms and services as the device. The
 * static helpers serve the other beacon tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Shared by the static helpers and kept across calls, so one service instance receives every
     * start until it stops itself; it is null while none runs.
     */
    private static ServiceController<BeaconService> service;

    @After
    public void tearDown() throws Exception {
        // Both the controller and the beacon manager are static, so without this they would
        // outlive the test.
        reset();
    }

    /** Robolectric keeps static state from test to test: the service instance and the beacon library's singleton go. */
    public static void reset() throws Exception {
        if (service != null) {
            service.destroy();
            service = null;
        }
        // The private static singleton field is emptied by reflection.
        Field instance = MinewBeaconManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((MinewBeaconManager) instance.get(null)).stopScan();
            instance.set(null, null);
        }
    }

    /**
     * Plays the system's part for BeaconService: each start the app asked for reaches one instance, in
     * order, and stopSelf destroys it. Returns the running instance, or null.
     */
    public static BeaconService deliverStarts() {
        Intent intent;
        // Drains the shadow's queue of started services in order; getNextStartedService removes
        // each intent as it returns it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of other services are consumed here and ignored.
            if (!BeaconService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                // Created once and then reused, as the system keeps one instance of a service for
                // all of its starts.
                service = Robolectric.buildService(BeaconService.class).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf during this start is destroyed at once, so the next
            // start creates a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        return service == null ? null : service.get();
    }

    /**
     * Logs in as the admin with Bluetooth on, registers beacon "Bcn1" (major 1, minor 7, range 3 m) on the
     * server, and opens Home, which stores the registered beacons.
     */
    public static ActivityController<HomeActivity> homeWithBeacon(AppHost host) throws Exception {
        // Cleared first, since a service or beacon manager may be left over from an earlier test.
        reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHost.grantStartPermissions();
        AppHost.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), host.domain, "admin", "admin1234");
        // The intent for the activity the login starts is taken but not opened yet. Home is built
        // from it below, after the beacon exists on the server.
        Intent home = AppHost.nextStarted();
        Application app = RuntimeEnvironment.getApplication();
        BeaconModel beacon = new BeaconModel("", "Bcn1", false, "1", "7", "", false, 3f, "UUID-1");
        beacon.setName_set("Door");
        boolean[] registered = {false};
        // Sent straight to the server with no error listener, so a failed registration shows up
        // only as the wait below timing out.
        RequestManager.getInstance(app).addToRequestQueue(new RegistBeaconRequest(app, beacon, r -> registered[0] = true, null));
        AppHost.await(() -> registered[0]);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        // Waits for Home's requests before the local list is checked, since that list is expected
        // to hold the registered beacon.
        host.awaitReplies();
        assertEquals(1, PunchHistoryDao.getInstance()
                .queryBeaconByDomainAccount(app, AppPreferences.getLastDomain(), AppPreferences.getLastUsername()).size());
        // Home may have asked for BeaconService to start; those starts are delivered now.
        deliverStarts();
        return controller;
    }

    /** Home's menu: the automatic punch-in and punch-out switches turned on. */
    private static BeaconService switchAutoPunchOn(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_beacon_auto_punch);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SwitchCompat) dialog.findViewById(R.id.sw_compat_auto_punch_in)).setChecked(true);
        // Each switch works through the app's own listeners. Waiting on the saved preference
        // confirms the switch took effect before the next one is turned.
        AppHost.await(AppPreferences::isAutoPunchInEnabled);
        ((SwitchCompat) dialog.findViewById(R.id.sw_compat_auto_punch_out)).setChecked(true);
        AppHost.await(AppPreferences::isAutoPunchOutEnabled);
        // Turning the switches on queues starts of BeaconService; delivering them returns the
        // running instance.
        return deliverStarts();
    }

    /** An iBeacon advertisement from the given name and minor (major 1), received at the given strength. */
    public static ScanResult advertisement(String name, int minor, int rssi) throws Exception {
        // The buffer size is the sum of its parts: 5 bytes, then the name, 6 bytes, 16 zero bytes,
        // two shorts and one byte. That makes 32 plus the name's length, so 36 for Bcn1. The major
        // is fixed at 1, and the minor is written as a big-endian short.
        ByteBuffer bytes = ByteBuffer.allocate(32 + name.length()).put(new byte[]{2, 0x01, 0x06, (byte) (name.length() + 1), 0x09})
                .put(name.getBytes()).put(new byte[]{26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}).put(new byte[16])
                .putShort((short) 1).putShort((short) minor).put((byte) -59);
        // parseFromBytes is reached by reflection rather than called directly.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) bytes.array());
        // The device address ends in the minor as two hex digits, so minor 7 gives
        // AA:BB:CC:DD:EE:07 and each minor looks like a distinct device. The timestamp is 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("AA:BB:CC:DD:EE:%02X", minor)), record, rssi, 0);
    }

    /** The scanner hears the advertisement, and a second of ranging passes. */
    public static void hear(ScanResult result) {
        // Every registered callback hears the result, as if the scan had found it.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // The main looper then runs whatever falls due within one second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Fires the service's alarm with the given action, and waits until the punch loop has its next alarm. */
    private static void fire(String action) {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Firing runs the alarm's pending intent, which queues a start of the service rather than
        // running it; deliverStarts hands that start over.
        alarms.fireAlarm(alarm(alarms, action));
        deliverStarts();
        // The loop schedules its next alarm itself. Waiting for that alarm means a following
        // fire(LOOP) finds it already in place.
        AppHost.await(() -> alarm(alarms, LOOP) != null);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        // Returns the first scheduled alarm whose pending intent carries the action, or null if
        // none does.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static final String LOOP = "ACTION_PUNCH_LOOP_BEACON_SERVICE";

    private static int notified(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        int count = 0;
        // Counts every posted notification whose main text matches, so each repeat of the same
        // message adds one.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            count += text.equals(notification.extras.getString(Notification.EXTRA_TEXT)) ? 1 : 0;
        }
        return count;
    }

    private static ListHistoryModel today(boolean in) {
        Application app = RuntimeEnvironment.getApplication();
        // Formatted as yyyy.MM.dd, the same form the punch dates take in PunchHistoryDaoTest.
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        PunchHistoryDao dao = PunchHistoryDao.getInstance();
        String domain = AppPreferences.getLastDomain(), user = AppPreferences.getLastUsername();
        // true reads today's punch-ins and false today's punch-outs, both for the last logged-in
        // account.
        return in ? dao.queryPunchInPerDay(app, domain, user, today) : dao.queryPunchOutPerDay(app, domain, user, today);
    }

    @Test
    public void inRangePunchesInOnceAndOutAfterLeaveTimeWithTheOutHeld() throws Exception {
        // The admin's leave time is midnight, so it has passed whenever the test runs.
        host.server.stop();
        Path data = Files.createTempFile("users", ".json");
        data.toFile().deleteOnExit();
        // Every leave_time value made of digits and colons is rewritten, so a value such as 18:30
        // becomes 00:00.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/users.json")))
                .replaceAll("\"leave_time\": \"[0-9:]+\"", "\"leave_time\": \"00:00\"").getBytes());
        host.server = GroupwareServer.start(0, data);
        // The new server has a new port, so the domain typed at login is rebuilt. The rule's after
        // stops this server, because it reads the reassigned field.
        host.domain = "127.0.0.1:" + host.server.port() + "/ngw";
        BeaconService running = switchAutoPunchOn(homeWithBeacon(host).get());
        assertEquals(101, shadowOf(running).getLastForegroundNotificationId());

        // A strength of -60 is one the test treats as within the beacon's 3 m range.
        hear(advertisement("Bcn1", 7, -60));
        fire(LOOP); // the day's settings
        fire(LOOP); // in, then out
        assertEquals("Punched in.", today(true).get(0).get_status());
        // A punch made by the service is marked auto.
        assertEquals("auto", today(true).get(0).get_punch_method());
        assertEquals(1, notified("Punched in."));
        // No punch-out yet, though the leave time has passed: it is held back.
        assertEquals(0, today(false).getSize());

        fire("ACTION_SHOW_MSG_BEACON_SERVICE"); // the held punch-out, 15 minutes on
        // Only after the held alarm fires is the punch-out recorded and notified, once.
        assertEquals("Punched out.", today(false).get(0).get_status());
        assertEquals(1, notified("Punched out."));

        // One more loop after the punch-out still leaves one punch-in and one notification, so the
        // day's punch-in is not repeated.
        fire(LOOP);
        assertEquals(1, today(true).getSize());
        assertEquals(1, notified("Punched in."));
    }

    @Test
    public void beaconBeyondItsRangeDoesNotPunch() throws Exception {
        switchAutoPunchOn(homeWithBeacon(host).get());
        hear(advertisement("Bcn1", 7, -80)); // about 16 m, the range is 3 m
        // These are the same two loops that were enough to punch in with the in-range signal.
        fire(LOOP);
        fire(LOOP);
        assertEquals(0, today(true).getSize());
        assertEquals(0, notified("Punched in."));
    }

    @Test
    public void bluetoothOffStopsTheScanAndOnRestartsIt() throws Exception {
        switchAutoPunchOn(homeWithBeacon(host).get());
        // With the service running there is exactly one scan.
        assertEquals(1, scanner().getActiveScans().size());
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().disable();
        // The state-change broadcast is sent by the test alongside disable, and idling the main
        // looper delivers it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner().getActiveScans().isEmpty());

        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth coming back may queue a new start of the service; it is delivered before the
        // scans are counted.
        deliverStarts();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void homeLabelShowsInOrOutAsTheServiceReports() throws Exception {
        HomeActivity home = homeWithBeacon(host).get();
        switchAutoPunchOn(home);
        TextView label = home.findViewById(R.id.btn_beacon).findViewById(R.id.tv_status);
        hear(advertisement("Bcn1", 7, -60));
        // Heard in range, the label turns to IN within the second that hear lets pass.
        assertEquals("IN", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); // unheard: lost, then missed ten times
        assertEquals("OUT", label.getText().toString());
    }
}
