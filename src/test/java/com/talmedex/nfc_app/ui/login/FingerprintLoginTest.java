/*
 * Tests fingerprint login, with Robolectric's FingerprintManager, KeyguardManager and Vibrator
 * shadows as the device. fingerprintDevice and finger are public and static so other tests,
 * SettingFragmentTest among them, can set up the same sensor and play a scan. Each test starts
 * with the start permissions and one enrolled finger. enrolled() stores a fingerprint login for
 * admin, with its password only in DigitalLoginStore; the tests then open LoginActivity, tap the
 * fingerprint row and drive the prompt dialog. The last test covers Home's auto-lock, which leads
 * back to the fingerprint prompt.
 */
package com.talmedex.nfc_app.ui.login;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.EditText;

import com.garteno.digital_authentication.lock.FingerDialogs;
import com.garteno.digital_authentication.provider.DigitalLogin;
import com.garteno.digital_authentication.provider.DigitalLoginStore;
import com.garteno.digital_authentication.provider.DigitalProvider;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fingerprint login, with Robolectric's shadows as the sensor (an enrolled finger, a secure lock screen).
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    /**
     * The rule's server port makes up the domain that enrolled() stores.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * Used for the content provider query, string lookups and the Vibrator shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with a fingerprint sensor, this many enrolled fingers, a secure lock screen and the permission. */
    public static void fingerprintDevice(int fingers) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets each fingerprint condition a check can look at: the system feature, detected
        // hardware, the count of enrolled fingers, the USE_FINGERPRINT permission and a secure
        // keyguard.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        finger().setIsHardwareDetected(true);
        // With 0, the sensor is present but nothing is enrolled, as in SettingFragmentTest's
        // no-finger case.
        finger().setDefaultFingerprints(fingers);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** The sensor: authenticationSucceeds() / authenticationFails() play a finger. */
    public static ShadowFingerprintManager finger() {
        // The shadow of the application's FingerprintManager service. Its authenticationSucceeds
        // and authenticationFails reach the callback that was registered with authenticate.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @Before
    public void setUp() {
        AppHost.grantStartPermissions();
        // One finger by default; no test in this class changes it.
        fingerprintDevice(1);
    }

    /** Admin's fingerprint login turned on, its password kept there only; returns the domain as stored. */
    private String enrolled() {
        // The same domain string goes into both stores, the last login and the fingerprint login.
        String domain = "127.0.0.1:" + host.server.port();
        // The last login keeps an empty password, so the password exists only in the fingerprint
        // login saved below.
        AppPreferences.saveLastLogin(domain, "admin", "", false);
        DigitalLoginStore.saveLogin(app, new DigitalLogin(domain, "admin", DigitalLogin.TYPE_FINGER, "admin1234", true));
        return domain;
    }

    private static AlertDialog prompt() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void passwordLoginSavesTheFingerprintLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // Reads the saved fingerprint login back through the content provider; try-with-resources
        // closes the cursor.
        try (Cursor saved = app.getContentResolver().query(DigitalProvider.getContentUri(app), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            DigitalLogin login1 = new DigitalLogin(saved);
            // Domain, user and password are joined with spaces so that one assertion checks all
            // three.
            assertEquals("127.0.0.1:" + host.server.port() + " admin admin1234", login1.getDomain() + " " + login1.getUserId() + " " + login1.getTokenKey());
        }
    }

    @Test
    public void matchingFingerLogsInWithTheSavedPassword() {
        String domain = enrolled();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View row = login.findViewById(R.id.vg_finger_print);
        // The row shows at first, as the last user, admin, has a fingerprint login.
        assertEquals(View.VISIBLE, row.getVisibility());
        ((EditText) login.findViewById(R.id.edt_userid)).setText("staff");
        // Idling 300 ms lets any delayed handling of the text change run. Typing staff hides the
        // row, and typing admin brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, row.getVisibility());
        ((EditText) login.findViewById(R.id.edt_userid)).setText("admin");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        AlertDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        finger().authenticationSucceeds();
        // A successful scan closes the prompt and starts Home.
        assertFalse(prompt.isShowing());
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        // The login used the fingerprint login's domain and password and kept them as the last
        // ones.
        assertEquals(domain + " admin1234", AppPreferences.getLastDomain() + " " + AppPreferences.getLastPassword());
    }

    @Test
    public void wrongFingerShowsTheFailureAndShakesAndCancelLeavesTheScreen() {
        enrolled();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.vg_finger_print).performClick();

        // A failed scan leaves the prompt open.
        finger().authenticationFails();
        assertEquals(app.getString(R.string.fingermodule_authenticate_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt().isShowing());
        // A CycleInterpolator on the finger image's animation is the shake.
        assertTrue(prompt().findViewById(R.id.imv_finger).animate().getInterpolator() instanceof CycleInterpolator);
        // Vibrator pattern: wait 0 ms, vibrate 500 ms, pause 500 ms.
        assertArrayEquals(new long[] {0, 500, 500}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt().isShowing());
        // Cancelling closes only the prompt: the login screen stays with its fingerprint row, and
        // nothing new is started.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.vg_finger_print).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sensorTimeoutEndsThePrompt() {
        enrolled();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.vg_finger_print).performClick();
        assertTrue(prompt().isShowing());

        // The shadow keeps the registered callback in its static field pendingCallback. Calling
        // onAuthenticationError on it plays a sensor timeout.
        FingerprintManager.AuthenticationCallback sensor = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        sensor.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Fingerprint operation timed out.");
        shadowOf(Looper.getMainLooper()).idle();
        // The sensor's error text is shown as given, in a toast, and the prompt closes.
        assertEquals("Fingerprint operation timed out.", ShadowToast.getTextOfLatestToast());
        assertFalse(prompt().isShowing());
    }

    @Test
    public void usePassCodeButtonReportsNoScannedFinger() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // reported[0] receives success and reported[1] receives isUsePassCode.
        boolean[] reported = new boolean[2];
        // The dialog is built directly, without any saved login, to test its use-passcode button
        // on its own.
        new FingerDialogs.FingerDialog(login, new FingerDialogs.EmptyDialogCallback() {
            @Override
            public void onFingerResult(boolean success, boolean isUsePassCode) {
                reported[0] = success;
                reported[1] = isUsePassCode;
            }
        }).show();
        // The button reports a result without a scan: not a success, with the passcode flag set.
        prompt().findViewById(R.id.bt_use).performClick();
        assertFalse(reported[0]);
        assertTrue(reported[1]);
    }

    @Test
    public void afterLogoutThePromptOpensByItself() {
        enrolled();
        // startAfterLogout is given a LoginActivity and starts a new login screen; opening that
        // intent shows the prompt without a tap.
        LoginActivity.startAfterLogout(Robolectric.buildActivity(LoginActivity.class).setup().get());
        AppHost.open(AppHost.nextStarted());
        assertTrue(prompt().isShowing());
        finger().authenticationSucceeds();
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void homeLocksAfterTheDelayAwayAndTheFingerUnlocks() throws InterruptedException {
        enrolled();
        AppHost.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), host.domain, "admin", "admin1234");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppHost.nextStarted()).setup();

        // away for less than the delay: no lock
        SessionManager.getInstance(app).setAutoLockDelay(30_000);
        // Leaving and coming straight back takes far less than the 30 s delay, so nothing is
        // started.
        home.pause().stop();
        home.restart().start().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Delay cut to 1000 ms.
        SessionManager.getInstance(app).setAutoLockDelay(1000);
        home.pause().stop();
        // A real sleep of 1100 ms, 100 ms past the 1000 ms delay, so the time away exceeds it.
        Thread.sleep(1100);
        home.restart().start().resume();
        // Resuming Home after the delay starts LoginActivity as the lock.
        Intent lock = AppHost.nextStarted();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        AppHost.open(lock);
        // Opening the lock intent shows the prompt by itself, and a matching finger returns to
        // Home.
        assertTrue(prompt().isShowing());
        finger().authenticationSucceeds();
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
