package com.talmedex.nfc_app.service.client.timelate;

import android.app.Application;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.model.Row;
import com.talmedex.nfc_app.model.TimeCardRespond;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.WifiPunchRequest;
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

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The time-card request, which nothing in the app calls, as a public call after a login and a punch,
 * with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeLateRequestTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void timeCardGivesTheUsersDayWithItsPunchIn() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.grantStartPermissions();
        AppHost.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), host.domain, "admin", "admin1234");
        AppHost.nextStarted();
        PunchResponse[] punch = new PunchResponse[1];
        // The punch's reply is kept, because its time is what the card's punch-in time is compared
        // with.
        RequestManager.getInstance(app).addToRequestQueue(new WifiPunchRequest(app, "startTime", r -> punch[0] = r, e -> { }));
        AppHost.await(() -> punch[0] != null);

        // LocalDate.toString gives the ISO form, for example 2024-05-02. The same date is sent as
        // both ends of the range.
        String today = LocalDate.now().toString();
        TimeCardRespond[] card = new TimeCardRespond[1];
        RequestManager.getInstance(app).addToRequestQueue(new TimeLateRequest(today, today, AppPreferences.getLastDomain(),
                AppSession.AppConfig.getInstance().getAccessToken(), r -> card[0] = r, e -> { }));
        AppHost.await(() -> card[0] != null);
        assertTrue(card[0].isSuccess());
        assertEquals("Ann Admin", card[0].getAttr().getUsername());
        assertEquals(1, card[0].getRows().size());
        Row day = card[0].getRows().get(0);
        assertEquals("admin", day.getUserid());
        assertTrue(day.isIs_start());
        assertFalse(day.isIs_end());
        // The card gives hours and minutes only, so the punch time is cut to its first five
        // characters: 09:01:00 becomes 09:01.
        assertEquals(punch[0].getRows().getTime().substring(0, 5), day.getPunchInTime());
    }
}
