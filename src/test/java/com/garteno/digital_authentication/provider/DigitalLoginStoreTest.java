/*
 * Checks saving, lookup by domain, user and type, and clearing of fingerprint logins in the
 * Robolectric application's storage.
 */
package com.garteno.digital_authentication.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fingerprint logins, kept through DigitalProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalLoginStoreTest {

    @Test
    public void savedFingerprintLoginIsFoundForItsDomainAndUserAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // Two saves under the same domain, user and type.
        DigitalLoginStore.saveLogin(context, new DigitalLogin("gw.example.com", "staff", DigitalLogin.TYPE_FINGER, "key1", true));
        DigitalLoginStore.saveLogin(context, new DigitalLogin("gw.example.com", "staff", DigitalLogin.TYPE_FINGER, "key2", true));

        // The later save is the one found.
        assertEquals("key2", DigitalLoginStore.findLogin(context, "gw.example.com", "staff", DigitalLogin.TYPE_FINGER).getTokenKey());
        // The user name is part of the match.
        assertNull(DigitalLoginStore.findLogin(context, "gw.example.com", "admin", DigitalLogin.TYPE_FINGER));

        // Clearing removes every saved login.
        DigitalLoginStore.clearLogins(context);
        assertNull(DigitalLoginStore.findLogin(context, "gw.example.com", "staff", DigitalLogin.TYPE_FINGER));
    }
}
