/*
 * Runs the Home → Beacon path with the helpers from BeaconServiceTest: a home screen with a
 * registered beacon, scan starts delivered, and an advertisement heard. It checks the one list
 * row, then confirms a punch-in that is saved to local history as manual startTime, with one
 * notification. tearDown resets that helper's shared state after each test.
 */
package com.talmedex.nfc_app.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.utils.AppPreferences;

import com.talmedex.nfc_app.services.BeaconServiceTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.talmedex.nfc_app.services.BeaconServiceTest.advertisement;
import static com.talmedex.nfc_app.services.BeaconServiceTest.deliverStarts;
import static com.talmedex.nfc_app.services.BeaconServiceTest.hear;
import static com.talmedex.nfc_app.services.BeaconServiceTest.homeWithBeacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconPunchActivityTest {

    @Rule
    public AppHost host = new AppHost();

    @After
    public void tearDown() throws Exception {
        // Clears the beacon helper's state so the next test starts fresh.
        BeaconServiceTest.reset();
    }

    @Test
    public void homeBeaconListsTheRegisteredBeaconInRangeAndPunchesInAfterAConfirm() throws Exception {
        ActivityController<HomeActivity> home = homeWithBeacon(host);
        home.get().findViewById(R.id.btn_beacon).performClick();
        // Home is paused before the punch screen opens, as the system does when a new activity
        // starts over it.
        home.pause();
        BeaconPunchActivity punch = AppHost.open(AppHost.nextStarted());
        home.stop(); // its stop request comes after the punch screen asked for the scan
        // Hands the queued scan start to the scanner once both screens have made their requests.
        deliverStarts();

        // One advertisement from Bcn1 with the numbers passed as given; the list must then hold
        // exactly one row.
        hear(advertisement("Bcn1", 7, -60));
        ListView list = punch.findViewById(R.id.lv_beacon_client);
        assertEquals(1, list.getAdapter().getCount());
        // The list is measured and laid out by hand so that getChildAt(0) has a child view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The row shows the registered name Door, not the advertised Bcn1.
        assertEquals("Name: Door", ((TextView) list.getChildAt(0).findViewById(R.id.tv_beacon_name)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString().startsWith("Distance: 1.8"));

        punch.findViewById(R.id.btn_punch_in).performClick();
        // Presses Yes on the confirmation, then waits for the result alert to read "Punched in.".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> "Punched in.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        Application app = RuntimeEnvironment.getApplication();
        // The newest entry in the first page of up to 10 for the last domain and user is the punch
        // just made.
        PunchHistory saved = PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(app, AppPreferences.getLastDomain(),
                AppPreferences.getLastUsername(), 0, 10).get(0);
        assertEquals("manual", saved.get_punch_method());
        assertEquals("startTime", saved.get_punch_mode());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
