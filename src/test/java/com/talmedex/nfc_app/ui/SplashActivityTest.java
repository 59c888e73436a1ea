/*
 * Checks where SplashActivity sends the user on start. With the start permissions granted it
 * starts Home, and opening Home, in a test that has not logged in, starts LoginActivity. Without
 * the permissions it starts the permission intro.
 */
package com.talmedex.nfc_app.ui;

import android.content.Intent;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.permission_intro.ActivityPermissionIntro;
import com.talmedex.nfc_app.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startWithPermissionsGrantedGoesHomeAndOnToLogin() {
        AppHost.grantStartPermissions();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = AppHost.nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        AppHost.open(home);
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void startWithoutPermissionsShowsTheIntro() {
        // No grantStartPermissions call here, so the permissions are missing.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(ActivityPermissionIntro.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
