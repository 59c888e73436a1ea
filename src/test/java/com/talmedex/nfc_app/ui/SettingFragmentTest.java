/*
 * Drives Home's fingerprint settings fragment under Robolectric. Each test logs in with a password
 * through LoginActivity, opens the settings from Home's menu, and then acts on the rows of the
 * fragment's RecyclerView: row 0 holds the fingerprint switch and row 1 the auto-lock delay. The
 * tests check both what the rows show and what SessionManager stores. The sensor comes from
 * FingerprintLoginTest's helpers, so fingerprintDevice runs before the login, and finger() plays
 * the scan that the switch's prompt waits for.
 */
package com.talmedex.nfc_app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.talmedex.nfc_app.ui.login.FingerprintLoginTest.finger;
import static com.talmedex.nfc_app.ui.login.FingerprintLoginTest.fingerprintDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's fingerprint settings dialog: fingerprint login on and off, and the auto-lock delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * The rule's domain field is what each test types into the login screen.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * SessionManager is read through this Application, and the assertions' string lookups use it
     * too.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so the login in openSettings reaches Home. Without these grants,
        // SplashActivityTest shows the app opening the permission intro instead.
        AppHost.grantStartPermissions();
    }

    /** Logs in with the password, opens Home and its fingerprint settings; returns their rows. */
    private RecyclerView openSettings() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        // The intent the login started is opened as Home. If the login did not start Home, the
        // assignment to HomeActivity fails here.
        HomeActivity home = AppHost.open(AppHost.nextStarted());
        // clickMenuItem returns false when Home's options menu has no item with this id, so the
        // assertion checks that the entry exists.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_finger_print));
        // The fragment transaction runs on the main looper. Idling it commits the fragment before
        // the tag lookup below, which would otherwise return null.
        shadowOf(Looper.getMainLooper()).idle();
        // settingsStayOpenWhenHomeIsRecreated looks the fragment up under this same tag.
        SettingFragment settings = (SettingFragment) home.getSupportFragmentManager().findFragmentByTag("FINGER_PRINT_FRAGMENT_TAG");
        return settings.getView().findViewById(R.id.lv_finger_print);
    }

    /**
     * Idles the main looper first so the list has rebound its rows after the last click. The
     * switch is found again on every call because a rebind can give row 0 a new view.
     */
    private static SwitchCompat fingerprintSwitch(RecyclerView rows) {
        shadowOf(Looper.getMainLooper()).idle();
        return rows.getChildAt(0).findViewById(R.id.sw_compat);
    }

    @Test
    public void fingerprintLoginTurnsOnAndOffWithAMatchingFinger() {
        // One enrolled finger, so tapping the switch leads to the scan prompt rather than the
        // toast tested in withNoEnrolledFingerTheSwitchSaysSoAndStaysOff.
        fingerprintDevice(1);
        RecyclerView rows = openSettings();
        assertFalse(fingerprintSwitch(rows).isChecked());

        fingerprintSwitch(rows).performClick();
        // Tapping does not flip the switch at once: it opens the scan dialog, and the switch
        // changes only after the scan.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finger().authenticationSucceeds();
        assertTrue(fingerprintSwitch(rows).isChecked());
        assertTrue(SessionManager.getInstance(app).isFingerprintEnabled());
        // Turning it on keeps the password typed at login as the credentials' token key.
        assertEquals("admin1234", SessionManager.getInstance(app).getCredentials().getTokenKey());

        // Turning it off also needs a matching finger.
        fingerprintSwitch(rows).performClick();
        finger().authenticationSucceeds();
        assertFalse(fingerprintSwitch(rows).isChecked());
        assertFalse(SessionManager.getInstance(app).isFingerprintEnabled());
    }

    @Test
    public void cancellingTheScanKeepsTheSettingAsItWas() {
        fingerprintDevice(1);
        RecyclerView rows = openSettings();

        fingerprintSwitch(rows).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button cancels before any finger is read, so the switch and the stored
        // setting both stay off.
        assertFalse(fingerprintSwitch(rows).isChecked());
        assertFalse(SessionManager.getInstance(app).isFingerprintEnabled());

        fingerprintSwitch(rows).performClick();
        finger().authenticationSucceeds();
        // With the setting on, a second tap opens the prompt to turn it off, and cancelling that
        // leaves it on.
        fingerprintSwitch(rows).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(fingerprintSwitch(rows).isChecked());
        assertTrue(SessionManager.getInstance(app).isFingerprintEnabled());
    }

    @Test
    public void withNoEnrolledFingerTheSwitchSaysSoAndStaysOff() {
        // Zero enrolled fingers, while the sensor, permission and secure lock screen are still
        // present.
        fingerprintDevice(0);
        RecyclerView rows = openSettings();

        fingerprintSwitch(rows).performClick();
        // The refusal is a toast with the registration message.
        assertEquals(app.getString(R.string.fingermodule_finger_register_required), ShadowToast.getTextOfLatestToast());
        assertFalse(fingerprintSwitch(rows).isChecked());
        assertFalse(SessionManager.getInstance(app).isFingerprintEnabled());
    }

    @Test
    public void settingsStayOpenWhenHomeIsRecreated() {
        fingerprintDevice(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        // Home is built through a controller here, not through openSettings, so that recreate()
        // can be called on it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppHost.nextStarted()).setup();
        assertTrue(shadowOf(home.get()).clickMenuItem(R.id.menu_finger_print));
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity, as on a configuration change. The
        // fragment is expected back under its tag afterwards.
        home.recreate();
        assertNotNull(home.get().getSupportFragmentManager().findFragmentByTag("FINGER_PRINT_FRAGMENT_TAG"));
    }

    @Test
    public void autoLockDelayIsStoredAndShown() {
        fingerprintDevice(1);
        RecyclerView rows = openSettings();
        TextView delay = rows.getChildAt(1).findViewById(R.id.tv_value);
        // Before any choice is made, the delay row shows the immediate value.
        assertEquals(app.getString(R.string.common_immediate), delay.getText().toString());

        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the row opens a popup whose content view is the ListView of choices.
        ListView choices = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        choices.performItemClick(null, 2, 0); // disabled, immediate, 10 s, 30 s, 5 min
        shadowOf(Looper.getMainLooper()).idle();
        // The 10 s choice is stored in milliseconds: 10 × 1000 = 10,000.
        assertEquals(10_000L, SessionManager.getInstance(app).getAutoLockDelay());
        // The row is looked up again after idling, because the new text comes from a rebind.
        assertEquals("10 " + app.getString(R.string.common_seconds), ((TextView) rows.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());
    }
}
