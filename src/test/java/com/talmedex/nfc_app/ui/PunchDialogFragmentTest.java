/*
 * Tests the AMTS punch form that an admin opens from the GPS screen at a registered place. Each
 * test registers the office with the server through the shared helpers in PunchNotifierTest, then
 * opens the GPS screen with the device there. openForm taps AMTS and waits for the dialog fragment
 * and its view. pick selects spinner items by their text. The tests cover a full save with
 * history, notification and dismissal, a reply that lands after the screen stops, and a save
 * refused when the place has been deleted.
 */
package com.talmedex.nfc_app.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.service.client.gps_new_api.DeleteGPSRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.SetGPSRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.talmedex.nfc_app.ui.PunchNotifierTest.awaitAlert;
import static com.talmedex.nfc_app.ui.PunchNotifierTest.gpsAtOffice;
import static com.talmedex.nfc_app.ui.PunchNotifierTest.history;
import static com.talmedex.nfc_app.ui.PunchNotifierTest.office;
import static com.talmedex.nfc_app.ui.PunchNotifierTest.openGpsAtOffice;
import static com.talmedex.nfc_app.ui.PunchNotifierTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The AMTS punch, from the GPS screen of an admin (AMTS on) at a registered place. */
@RunWith(RobolectricTestRunner.class)
public class PunchDialogFragmentTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The application context that the requests are built with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void amtsPunchIsSentSavedNotifiedAndShown() {
        host.logIn("admin", "admin1234");
        send((ok, error) -> new SetGPSRequest(app, office(), ok, error));
        GPSPunchActivity gps = openGpsAtOffice();
        View form = openForm(gps);
        pick(form, R.id.sp_type_punch, "Overtime");
        pick(form, R.id.sp_product, "Printer");
        pick(form, R.id.sp_work_punch, "Service");
        pick(form, R.id.sp_ot, "2");
        // The branch comes preselected, named after the place registered above.
        assertEquals("Office", ((Spinner) form.findViewById(R.id.sp_branch)).getSelectedItem().toString());
        ((EditText) form.findViewById(R.id.et_memo)).setText("Visit");
        form.findViewById(R.id.btn_save).performClick();

        awaitAlert("Punch saved.");
        PunchHistory row = history("admin").get(0);
        // AMTS rows are saved with the mode punch, not startTime or endTime as the punch-in and
        // punch-out buttons give.
        assertEquals("punch GPS admin manual", row.get_punch_mode() + " " + row.get_type_punch() + " "
                + row.get_title() + " " + row.get_punch_method());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Punch saved.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once saved, the form is dismissed and its tag no longer finds it.
        assertNull(gps.getSupportFragmentManager().findFragmentByTag("PunchDialogFragment"));
    }

    /** The screen goes off while the punch is on its way: the reply still lands when it comes. */
    @Test
    public void amtsReplyAfterTheScreenGoesOffIsStillSaved() {
        host.logIn("admin", "admin1234");
        send((ok, error) -> new SetGPSRequest(app, office(), ok, error));
        ActivityController<GPSPunchActivity> screen = gpsAtOffice();
        View form = openForm(screen.get());
        pick(form, R.id.sp_product, "Printer");
        form.findViewById(R.id.btn_save).performClick();
        // The screen stops right after the tap, while the request is still pending.
        screen.pause().stop();

        awaitAlert("Punch saved.");
        assertEquals(1, history("admin").getSize());
        // Resuming afterwards must not bring the form back.
        screen.start().resume();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("PunchDialogFragment"));
    }

    /** The place is no longer on the server, so the form has no branch at it. */
    @Test
    public void amtsWithoutABranchAtThePlaceShowsItsToast() {
        host.logIn("admin", "admin1234");
        send((ok, error) -> new SetGPSRequest(app, office(), ok, error));
        GPSPunchActivity gps = openGpsAtOffice();
        // Deleting the place after the GPS screen opened but before the form loads leaves the form
        // with no branch, while the screen still shows AMTS.
        send((ok, error) -> new DeleteGPSRequest(app, office(), ok, error));
        View form = openForm(gps);
        form.findViewById(R.id.btn_save).performClick();
        AppHost.await(() -> true);

        assertEquals("Choose a branch.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, history("admin").getSize());
        // The refused form stays open so the user can change it.
        assertNotNull(gps.getSupportFragmentManager().findFragmentByTag("PunchDialogFragment"));
    }

    /** Taps AMTS as the user would and waits for the form that the server's data fills. */
    private static View openForm(GPSPunchActivity gps) {
        gps.findViewById(R.id.btn_amts).performClick();
        // Both checks are needed because the fragment can be found by tag before its view exists,
        // and getView would then be null.
        AppHost.await(() -> gps.getSupportFragmentManager().findFragmentByTag("PunchDialogFragment") != null
                && gps.getSupportFragmentManager().findFragmentByTag("PunchDialogFragment").getView() != null);
        return gps.getSupportFragmentManager().findFragmentByTag("PunchDialogFragment").getView();
    }

    private static void pick(View form, int spinnerId, String item) {
        Spinner spinner = form.findViewById(spinnerId);
        // Matches by the item's toString and selects the first match; an item that is absent fails
        // the test with the AssertionError below.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                AppHost.await(() -> true);
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }
}
