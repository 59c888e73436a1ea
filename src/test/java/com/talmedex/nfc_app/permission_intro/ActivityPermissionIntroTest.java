/*
 * Drives the permission intro through a full refusal. The accept button raises a runtime
 * permission request and every permission in it is denied. The intro then sends the user to the
 * app-settings holder activity, and coming back from there with the start permissions granted
 * leads on to Home.
 */
package com.talmedex.nfc_app.permission_intro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityPermissionIntroTest {

    @Test
    public void refusedForGoodLeadsToTheAppSettingsAndBackHome() {
        ActivityPermissionIntro intro = Robolectric.buildActivity(ActivityPermissionIntro.class).setup().get();
        intro.findViewById(R.id.btnAcceptPermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // Sized from the request itself, so the denial covers however many permissions the intro
        // asked for.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        Intent settings = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
        // Granted before the result comes back, as the user would do in the settings screen. The
        // intro's return path is expected to find them granted and go on to Home.
        AppHost.grantStartPermissions();
        shadowOf(intro).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
