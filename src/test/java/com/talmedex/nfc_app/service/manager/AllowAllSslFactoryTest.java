package com.talmedex.nfc_app.service.manager;

import com.talmedex.nfc_app.AppHost;

import org.apache.http.params.BasicHttpParams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLException;

import static org.junit.Assert.fail;

/**
 * TLS through the factory's sockets to the stand-in server, whose certificate the tests' trust store holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AllowAllSslFactoryTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverIsReachedOnlyWhileItsCertificateIsTrusted() throws Exception {
        connect().close();

        // a device whose trust store holds no certificate of this server
        File none = folder.newFile("none.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, which is then written out with a password.
        store.load(null, null);
        try (OutputStream out = new FileOutputStream(none)) {
            store.store(out, "changeit".toCharArray());
        }
        // setProperty returns the previous value, which is kept and put back in the finally block.
        String trusted = System.setProperty("javax.net.ssl.trustStore", none.getPath());
        try {
            connect().close();
            // An SSLException from the handshake skips this line. fail's AssertionError is not an
            // SSLException, so it passes the catch and fails the test.
            fail("a certificate the device does not trust was taken");
        } catch (SSLException expected) {
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trusted);
        }
    }

    private Socket connect() throws Exception {
        return AllowAllSslFactory.createAllowAllSocketFactory()
                .connectSocket(null, "127.0.0.1", host.server.port(), null, 0, new BasicHttpParams());
    }
}
