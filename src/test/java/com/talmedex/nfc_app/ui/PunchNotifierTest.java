/*
 * Tests how punch replies reach the user, and holds the static helpers that
 * PunchDialogFragmentTest also uses. office, send, gpsAtOffice and openGpsAtOffice register a
 * place with the server and put the device there. punch, awaitAlert and tapOk drive the confirm
 * dialog and the reply alert, and history reads the saved rows. The tests check one GPS punch-in
 * end to end: its row, notification and alert, and the notification opening the history screen.
 * They also check a Wi-Fi punch-out refused and then accepted after the history is cleared, and
 * two refusals that close the GPS screen.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.service.client.gps_new_api.DeleteGPSRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.SetGPSRequest;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.DeleteWifiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DateTimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Punch replies through PunchNotifier, from the GPS screen (old API, staff) and the Wi-Fi screen
 * (new API, admin): history, notification, alert, refusals and the punch-out's tpseq.
 */
@RunWith(RobolectricTestRunner.class)
public class PunchNotifierTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The office is both the registered place and the simulated device location, so the device is
     * always inside its range.
     */
    private static final LatLng OFFICE = new LatLng(37.5, 127.0);

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void punchReplyIsSavedNotifiedAndShown() throws Exception {
        host.logIn("staff", "staff1234");
        send((ok, error) -> new SetGPSRequest(app, office(), ok, error));

        AlertDialog alert = punch(openGpsAtOffice(), R.id.btn_punch_in, "Punched in.");
        // The alert is titled with the user's name.
        assertEquals("staff", shadowOf(alert).getTitle().toString());

        PunchHistory row = history("staff").get(0);
        assertEquals(DateTimeUtils.getCurrentDate(), row.get_date_punch());
        assertEquals("startTime GPS staff Punched in. manual", row.get_punch_mode() + " " + row.get_type_punch() + " "
                + row.get_title() + " " + row.get_status() + " " + row.get_punch_method());

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is posted for the one punch.
        assertEquals(1, posted.size());
        assertEquals("Punched in.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's intent must open the history screen.
        posted.get(0).contentIntent.send();
        assertEquals(HistoryPunchActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /**
     * While today's history holds a manual punch-out the tpseq is kept back and a second punch-out is
     * refused; once the history is cleared, the stored tpseq goes with it and the server moves the punch-out.
     */
    @Test
    public void punchOutTpseqGoesBackWithTheNextPunchOut() {
        host.logIn("admin", "admin1234");
        ListWifiModel accessPoints = new ListWifiModel();
        WifiModel accessPoint = new WifiModel();
        accessPoint.setWifiName("Office");
        accessPoint.setWifiMac("00:11:22:33:44:55");
        accessPoints.add(accessPoint);
        // The access point is sent with the same MAC as the connection's BSSID set below.
        send((ok, error) -> new DeleteWifiRequest(app, accessPoints, ok, error));
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);

        WifiPunchActivity wifi = Robolectric.buildActivity(WifiPunchActivity.class).setup().get();
        ListView list = wifi.findViewById(R.id.lv_wifi_client);
        // The punch-outs only start once the screen lists exactly one access point.
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        punch(wifi, R.id.btn_punch_out, "Punched out.");
        punch(wifi, R.id.btn_punch_out, "You have already punched out.");
        PunchHistoryDao.getInstance().deleteAllHistory(app);
        punch(wifi, R.id.btn_punch_out, "Punched out.");
    }

    @Test
    public void refusalsWarnAndCloseTheScreen() {
        host.logIn("staff", "staff1234");
        send((ok, error) -> new SetGPSRequest(app, office(), ok, error));
        // With the server's clock one day back, the first punch-in is recorded as yesterday's.
        host.server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(-1));
        GPSPunchActivity gps = openGpsAtOffice();
        punch(gps, R.id.btn_punch_in, "Punched in.");

        host.server.clock = Clock.systemDefaultZone();
        // With the clock restored, the second punch-in falls on a new day with yesterday still
        // open, so the server warns instead of punching.
        AlertDialog warning = punch(gps, R.id.btn_punch_in, "You have not punched out from yesterday.");
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        tapOk(warning);
        assertTrue(gps.isFinishing());

        GPSPunchActivity again = openGpsAtOffice();
        // The place is deleted after the new screen has opened at it, so the next punch is
        // refused.
        send((ok, error) -> new DeleteGPSRequest(app, office(), ok, error));
        tapOk(punch(again, R.id.btn_punch_in, "You cannot punch now."));
        assertTrue(again.isFinishing());
        // Only the first punch is saved; neither refusal adds a row.
        assertEquals(1, history("staff").getSize());
    }

    static GPSModel office() {
        GPSModel place = new GPSModel();
        place.setName("Office");
        place.setLatlgn(OFFICE);
        place.setRange(100);
        return place;
    }

    /** Sends a request of the admin screens and waits for its answer. */
    static void send(BiFunction<Response.Listener, Response.ErrorListener, Request<?>> request) {
        // A one-element array, so the lambda can set the flag.
        boolean[] answered = {false};
        RequestManager.getInstance(RuntimeEnvironment.getApplication())
                .addToRequestQueue(request.apply(reply -> answered[0] = true, error -> fail(String.valueOf(error))));
        AppHost.await(() -> answered[0]);
    }

    /** The GPS screen with the device at the office. */
    static GPSPunchActivity openGpsAtOffice() {
        return gpsAtOffice().get();
    }

    static ActivityController<GPSPunchActivity> gpsAtOffice() {
        ActivityController<GPSPunchActivity> screen = Robolectric.buildActivity(GPSPunchActivity.class).setup();
        GPSPunchActivity gps = screen.get();
        // The screen is let settle before the location arrives.
        AppHost.await(() -> true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(OFFICE.latitude);
        here.setLongitude(OFFICE.longitude);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Either button showing means the location has been matched; which one shows depends on
        // the account's setup.
        AppHost.await(() -> gps.findViewById(R.id.btn_punch_in).isShown() || gps.findViewById(R.id.btn_amts).isShown());
        return screen;
    }

    /** Taps a punch button, confirms, and waits for the alert with the reply. */
    static AlertDialog punch(Activity screen, int button, String reply) {
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitAlert(reply);
    }

    static AlertDialog awaitAlert(String message) {
        // The type is checked first, since the latest dialog may be something other than an alert;
        // String.valueOf covers a null message.
        AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void tapOk(AlertDialog alert) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
    }

    static ListHistoryModel history(String user) {
        // Reads the first 20 rows for the user in the last domain, the same page size the history
        // screen shows.
        return PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(RuntimeEnvironment.getApplication(),
                AppPreferences.getLastDomain(), user, 0, 20);
    }
}
