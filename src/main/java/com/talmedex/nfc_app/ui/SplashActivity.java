/*
 * Routes the first screen by permission state. If the phone-state permission and both location
 * permissions are granted, a callback from com.c.a.a.a_2 decides between opening HomeActivity and
 * showing a not-supported message. Otherwise it opens ActivityPermissionIntro. Each branch
 * finishes this activity.
 */
package com.talmedex.nfc_app.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.permission_intro.ActivityPermissionIntro;
import com.talmedex.nfc_app.utils.TraceLogger;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three permissions must be granted. If any one is missing, the permission intro opens
        // instead.
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {

            com.c.a.a.a_2.a(this).b(false).a(false).a(new com.c.a.a.a_2.a_3() {
                @Override
                public void a(boolean rooted) {

                    // A false rooted flag starts HomeActivity and finishes this screen. A true
                    // flag shows str_device_not_support and finishes.
                    if (!rooted) {
                        TraceLogger.logVerbose("VKD", "start HomeActivity");
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        SplashActivity.this.startActivity(intent);
                        SplashActivity.this.finish();

                    } else {
                        // The toast and finish are posted to the main thread.
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(SplashActivity.this, R.string.str_device_not_support, Toast.LENGTH_SHORT).show();
                                SplashActivity.this.finish();
                            }
                        });
                    }

                }
            });
        } else {
            // With a permission missing, the intro screen takes over and this activity finishes.
            TraceLogger.logVerbose("VKD", "start ActivityPermissionIntro");
            startActivity(new Intent(this,
                    ActivityPermissionIntro.class));

            finish();
        }

    }
}
