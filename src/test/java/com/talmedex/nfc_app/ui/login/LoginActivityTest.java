/*
 * Robolectric tests of the login screen. Before each test the AppHost rule is in place, the start
 * permissions are granted and a fresh LoginActivity is built through to resume. Each test then
 * drives the screen through AppHost helpers. A success is judged by the class name of the next
 * started intent, and a refusal by the latest toast text with nothing started.
 */
package com.talmedex.nfc_app.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.support.v7.widget.SwitchCompat;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.ui.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public AppHost host = new AppHost();

    private LoginActivity login;

    @Before
    public void openLogin() {
        // Granted first, because setup() below runs onCreate through onResume in one call.
        AppHost.grantStartPermissions();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void passwordLoginOpensHome() {
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        // Only an explicit intent passes: an intent with no component gives null here, and the
        // test fails with a NullPointerException.
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void autoLoginAtTheNextStartWhenTheSwitchWasOn() {
        ((SwitchCompat) login.findViewById(R.id.switch_autologin)).setChecked(true);
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        AppHost.nextStarted();
        // The session is cleared after a login with the switch on, so the next start must reach
        // Home without any typing.
        AppSession.AppConfig.getInstance().clear(); // logged out since

        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.open(AppHost.nextStarted()); // Home, without a session
        AppHost.open(AppHost.nextStarted()); // Login
        // The activity that Login starts with nothing typed is expected to be Home.
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        AppHost.typeLogin(login, host.domain, "admin", "wrong");
        // The text is compared only after a toast exists, because the refusal appears once the
        // login request returns.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong ID or password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() {
        AppHost.typeLogin(login, host.domain, "admin", "");
        // Read without waiting, so the refusal is expected at once, before any request is made.
        assertEquals(login.getString(R.string.login_error_msg_fill_input), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenShowsWhileTheVersionCheckWaitsForTheNetwork() {
        // a network that does not answer: the check is dropped after 10 s, or once the screen showed
        CountDownLatch shown = new CountDownLatch(1);
        // A one-element array, because the lambda below can only capture effectively final locals.
        boolean[] dropped = new boolean[1];
        // Every AsyncTask now goes to this executor, which never runs it. A thread holds the task
        // until the screen is shown or 10 s pass, then cancels it; the cast works because
        // AsyncTask hands its executor a FutureTask.
        ShadowPausedAsyncTask.overrideExecutor(check -> new Thread(() -> {
            try {
                shown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            dropped[0] = true;
            ((Future<?>) check).cancel(true);
        }).start());
        // If setup() waited for the check, it would return only after the 10 s timeout, with
        // dropped already true.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(dropped[0]);
        // Releases the holding thread so the check is cancelled now rather than after 10 s.
        shown.countDown();
    }

    @Test
    public void noNetworkIsToldSo() {
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        AppHost.typeLogin(login, host.domain, "admin", "admin1234");
        assertEquals(login.getString(R.string.err_login_wifi_error), ShadowToast.getTextOfLatestToast());
        // The refusal must come as a toast alone, with no dialog opened.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
