/*
 * Plays a user session on Robolectric. main() passes its arguments through a system property into
 * a JUnit run of the single test. That test sets up a device with an enrolled fingerprint and a
 * secure lock screen, opens the launcher activity and then loops. Each round first waits for an
 * activity the app starts by itself, and only if none comes acts as the user on the current
 * screen. The run stops when neither yields a next activity, or after ten steps.
 */
package com.talmedex.nfc_app.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.talmedex.nfc_app.R;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host the app runs on. This launcher does the host's part only: it
 * starts the manifest's launcher activity, follows the activities the app starts, plays the user's
 * taps and typing that the arguments give (accept the permissions; log in with DOMAIN USER PASSWORD),
 * and prints what each screen shows, with a screenshot in target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The user's input, handed from main() into Robolectric's sandbox, which loads this class anew. */
    private String[] args = System.getProperty("start.args", "").trim().split("\\s+");

    /**
     * The arguments are joined with spaces and split again on whitespace inside the sandbox, so an
     * argument holding a space becomes two. With no arguments the split gives one empty string,
     * length 1, so no login is typed.
     */
    public static void main(String[] arguments) {
        System.setProperty("start.args", String.join(" ", arguments));
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Numbers the printed headings and screenshot names from 1, across every screen of the run.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        // the device: a fingerprint sensor with one finger enrolled, a secure lock screen, and the
        // sensor's permission, which a device grants at install
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The manifest's launcher activity; a package without one gives null, and open() then
        // fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launch);
        // At most ten transitions. Each step prefers an activity the app starts on its own, such
        // as a splash screen moving on, and only then plays the user's part.
        for (int steps = 0; activity != null && steps < 10; steps++) {
            Intent next = waitForNext(app);
            if (next == null) {
                next = act(activity);
            }
            if (next == null) {
                break;
            }
            activity = open(next);
        }
    }

    /** The user's part on a screen that waits for one, or null when the arguments give none. */
    private Intent act(Activity activity) throws Exception {
        Application app = activity.getApplication();
        ShadowActivity shadow = shadowOf(activity);
        // A screen with the accept button is always handled as the permission screen, even if it
        // also has a login button.
        View accept = activity.findViewById(R.id.btnAcceptPermission);
        if (accept != null) {
            System.out.println("> tap \"" + ((TextView) accept).getText() + "\", then allow every permission asked");
            accept.performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The tap asked for nothing, for example because every permission was already held, so
            // only the app's own next step is awaited.
            if (request == null) {
                return waitForNext(app);
            }
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
            // requested permission is reported as granted, matching the grants just made.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return waitForNext(app);
        }
        View login = activity.findViewById(R.id.btn_login);
        // Typing needs domain, user and password plus a visible button; with only two arguments
        // the screen is left alone and the run ends.
        if (login != null && args.length >= 3 && login.isShown()) {
            System.out.println("> type " + args[0] + " / " + args[1] + " / ***, tap \"" + ((TextView) login).getText() + "\"");
            ((EditText) activity.findViewById(R.id.edt_domain)).setText(args[0]);
            ((EditText) activity.findViewById(R.id.edt_userid)).setText(args[1]);
            ((EditText) activity.findViewById(R.id.edt_password)).setText(args[2]);
            login.performClick();
            // The input is used once: a later login screen, for example after a refused password,
            // gets null and ends the run.
            args = new String[0];
            return waitForNext(app);
        }
        return null;
    }

    private Activity open(Intent intent) throws Exception {
        // The intent must name a component. The class is loaded by name inside the sandbox, and
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted to the main looper during setup, before the screen is
        // described.
        idle();
        show(activity);
        return activity;
    }

    /** Lets the app's threads and the main looper run until it starts another activity, for a few seconds. */
    private Intent waitForNext(Application app) throws InterruptedException {
        // Up to 100 rounds of idling plus a 50 ms sleep, about 5 s, so threads the app started can
        // finish and post back.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // An implicit intent has no component to open here, so it is printed and the wait goes
            // on; each call to getNextStartedActivity removes the intent it returns.
            if (next != null && next.getComponent() == null) {
                System.out.println("> the app asks the system for " + next.getAction() + (next.getData() != null ? " " + next.getData() : ""));
            } else if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity) throws Exception {
        screens++;
        System.out.println("== " + screens + ". " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<>();
        describe(root, lines);
        lines.forEach(line -> System.out.println("   " + line));
        // The latest toast is kept until reset, so a toast from an earlier screen is printed again
        // here.
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
        // Bitmap.createBitmap rejects a width or height of 0, so a screen that is not laid out
        // gets no screenshot.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named by order and class, for example 3-LoginActivity.png, relative to the working
            // directory.
            File file = new File("target/start/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file);
        }
    }

    private static void describe(View view, List<String> lines) {
        // isShown() also checks every ancestor, so a hidden view drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // EditText is tested first because it is also a TextView; other clickable TextViews,
            // such as buttons and switches, print as buttons.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            if (view instanceof EditText && text.length() == 0) {
                text = "(empty) " + ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                // Checkable views such as a switch add [on] or [off] after their text.
                lines.add(kind + ": " + text + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : ""));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        }
    }
}
