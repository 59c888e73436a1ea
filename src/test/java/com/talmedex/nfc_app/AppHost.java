package com.talmedex.nfc_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.HomeActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import server.GroupwareServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the app's tests: the stand-in server on a free port, the JVM provider for what Android's
 * own provider has (AES/ECB/ZeroBytePadding), and waiting for the app's threads and main looper.
 */
public class AppHost extends ExternalResource {

    public GroupwareServer server;

    /** What a user types as the domain at login. */
    public String domain;

    /** This test's requests that Volley has queued and not finished yet (Home sends its settings request twice). */
    private final Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
    private final RequestQueue.RequestEventListener tracker = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            pending.add(request);
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            pending.remove(request);
        }
    };

    @Override
    protected void before() throws Throwable {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.removeProvider("AndroidKeyStore"); // the key store stand-in: this test's own, no keys yet
        Security.addProvider(new AndroidKeyStoreProvider());
        server = GroupwareServer.start(0);
        domain = "127.0.0.1:" + server.port() + "/ngw";
        queue().addRequestEventListener(tracker);
    }

    private static RequestQueue queue() {
        return RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
    }

    /** Waits until every request sent so far has had its answer delivered. */
    public void awaitReplies() {
        await(pending::isEmpty);
    }

    @Override
    protected void after() {
        // The request queue outlives the test: no answer of this test's may reach the next one
        queue().removeRequestEventListener(tracker);
        queue().cancelAll(request -> true);
        server.stop();
    }

    /** Runs the main looper, and lets the network threads work, until the condition holds (30 s at most). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The next activity the app starts, once it has started one. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity that the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Grants the permissions the app asks for at its start (phone state, location). */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Logs in from the start as a user would (Home, no session, Login), and returns the Home it opens. */
    public HomeActivity logIn(String user, String password) {
        grantStartPermissions();
        Robolectric.buildActivity(HomeActivity.class).setup();
        typeLogin(open(nextStarted()), domain, user, password);
        HomeActivity home = open(nextStarted());
        awaitReplies();
        return home;
    }

    /** Types into the login screen and taps Log in. */
    public static void typeLogin(Activity login, String domain, String user, String password) {
        ((EditText) login.findViewById(R.id.edt_domain)).setText(domain);
        ((EditText) login.findViewById(R.id.edt_userid)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        View button = login.findViewById(R.id.btn_login);
        assertNotNull(button);
        button.performClick();
    }
}
