package com.talmedex.nfc_app.pushnotification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.RegistBeaconRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Push: a token refresh and a push message, delivered to the app's services through the Firebase
 * stand-in's entries, with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalMessengerFCMListenerServiceTest {

    @Rule
    public AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenRefreshThenPushReloadsTheBeaconListFromTheServer() {
        AppHost.grantStartPermissions();
        AppHost.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), host.domain, "admin", "admin1234");
        // Only waits for the login to start its next activity and drops that intent. Home is never
        // opened here, so Home's own loading of the beacon list does not run.
        AppHost.nextStarted();
        // the admin registers a beacon on another device
        BeaconModel door = new BeaconModel();
        door.setName_set("Front door");
        door.setName_default("MiniBeacon_01");
        door.setMajor("10");
        door.setMinor("7");
        door.setUuid("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        boolean[] registered = new boolean[1];
        RequestManager.getInstance(app).addToRequestQueue(new RegistBeaconRequest(app, door, r -> registered[0] = true, e -> { }));
        AppHost.await(() -> registered[0]);

        Intent[] broadcast = new Intent[1];
        // Registered before the service starts, so there is already a receiver when the broadcast
        // is sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent;
            }
        }, new IntentFilter("registrationComplete"));
        Robolectric.buildService(GlobalMessengerInstanceListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        AppHost.await(() -> broadcast[0] != null);
        // A status extra of 1 is what the test takes as a completed registration; the default 0
        // comes back if the extra is missing.
        assertEquals(1, broadcast[0].getIntExtra("status", 0));
        // The refreshed token is expected to be stored as AppPreferences' dummy token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppPreferences.getDummyToken());

        Robolectric.buildService(GlobalMessengerFCMListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/beacons").putExtra("event", "beacon_changed")).create().startCommand(0, 1);
        // A one-slot array lets the lambda hand out the last query result. The wait polls the DAO
        // until the list is no longer empty, and then the first entry is checked.
        List<BeaconModel>[] local = new List[1];
        AppHost.await(() -> !(local[0] = PunchHistoryDao.getInstance()
                .queryBeaconByDomainAccount(app, AppPreferences.getLastDomain(), "admin")).isEmpty());
        assertEquals("Front door", local[0].get(0).getName_set());
        assertEquals("MiniBeacon_01", local[0].get(0).getName_default());
    }
}
