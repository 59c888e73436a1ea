/*
 * Sends the NFC punch requests directly on the app's RequestManager queue and passes each answer
 * to PunchNotifier's handlers, then reads the message of the dialog the handler shows.
 * AdminSettingNFCActivityTest.logIn registers a tag named Gate for the logged-in user before the
 * punches. Whether the new or old request and handler are used follows AppPreferences.isNewApi()
 * at the time of the punch.
 */
package com.talmedex.nfc_app.ui.base;

import com.android.volley.Request;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.PunchModel;
import com.talmedex.nfc_app.service.client.nfc_new_api.NFCPunchRequest;
import com.talmedex.nfc_app.service.client.nfc_old_api.NFCPunchOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.AdminSettingNFCActivityTest;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NfcHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The NFC punch requests, which nothing in the app calls yet: sent as public calls, with the server's
 * answer handed to PunchNotifier's response handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcPunchTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void registeredTagPunchIsRecordedAndAnUnknownTagRefused() {
        // Only Gate is registered, so the punch with Attic is refused.
        AdminSettingNFCActivityTest.logIn(host, "admin", "admin1234", "Gate");
        PunchNotifier screen = Robolectric.buildActivity(PunchNotifier.class).setup().get();

        // Modes S and E are matched in these tests to the punch-in and punch-out messages.
        assertEquals(screen.getString(R.string.punch_in_success_content), punch(screen, "S", "Gate"));
        assertEquals(screen.getString(R.string.can_not_punch), punch(screen, "E", "Attic"));
        // Only the accepted punch reaches the history: one row.
        assertEquals(1, PunchHistoryDao.getInstance().queryHistoryByDomainAccountOffset(screen,
                AppPreferences.getDomain(), "admin", 0, 10).getSize());
    }

    @Test
    public void oldApiPunchWithARegisteredTagIsRecorded() {
        // The staff account, punching with the same registered tag.
        AdminSettingNFCActivityTest.logIn(host, "staff", "staff1234", "Gate");
        PunchNotifier screen = Robolectric.buildActivity(PunchNotifier.class).setup().get();

        assertEquals(screen.getString(R.string.punch_out_success_content), punch(screen, "E", "Gate"));
    }

    /** Sends the punch with the request of the user's API and gives the message of the handler's dialog. */
    private static String punch(PunchNotifier screen, String mode, String tagName) {
        PunchModel punch = new PunchModel();
        punch.setPunchmode(mode);
        punch.setTagname(tagName);
        // The field is worked out from the punch before sending and then passed to the handler
        // with it.
        String field = NfcHelper.punchModeToField(punch);
        String title = screen.getString(R.string.btn_nfc);
        // An array, so the listener lambdas can set the flag.
        boolean[] done = {false};
        // isNewApi() is read when the punch is sent, so the request follows the user logged in
        // above.
        Request<?> request = AppPreferences.isNewApi()
                ? new NFCPunchRequest(screen, punch, response -> {
                    screen.handlePunchResponse(field, AppPreferences.getLastUsername(), response, title, R.drawable.nfc_on, "nfc");
                    done[0] = true;
                }, error -> { })
                : new NFCPunchOldApiRequest(screen, punch, response -> {
                    screen.handleOldPunchResponse(field, AppPreferences.getLastUsername(), response, title, R.drawable.nfc_on, "nfc");
                    done[0] = true;
                }, error -> { });
        RequestManager.getInstance(screen).addToRequestQueue(request);
        // Waits only for the success listener. Both error listeners are empty, so a failed request
        // never sets done.
        AppHost.await(() -> done[0]);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
