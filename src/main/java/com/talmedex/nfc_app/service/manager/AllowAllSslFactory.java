/*
 * Builds an Apache HttpClient SSLSocketFactory whose sockets come from a TLS SSLContext with a
 * custom trust manager, and whose hostname verifier accepts any host name. Both createSocket
 * overrides use that inner SSLContext, so server certificates are judged by checkServerTrusted.
 * That method needs at least one certificate in a non-empty chain to be within its validity dates,
 * then passes the whole chain to the device's default trust manager.
 */
package com.talmedex.nfc_app.service.manager;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class AllowAllSslFactory {

    public static SSLSocketFactory createAllowAllSocketFactory()
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {

        KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty key store; the parent constructor needs it, but
        // sockets made here do not use it.
        localTrustStore.load(null, null);
        SSLSocketFactory factory = new AllowAllSocketFactory(localTrustStore);
        factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        return factory;
    }

    private static final class AllowAllSocketFactory extends SSLSocketFactory {

        /**
         * Field initialisers run before the constructor body, so the context exists when init is
         * called below.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public AllowAllSocketFactory(KeyStore truststore)
                throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates;
            // the first trust manager returned is taken as the X509 one.
            trustFactory.init((KeyStore) null);
            final X509TrustManager deviceTrust = (X509TrustManager) trustFactory.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // stops at the first certificate that is currently valid
                    int countNullCert = 0;
                    // Example: in a chain of three where the first certificate is expired and the
                    // second is valid, the count reaches 1 and the loop breaks, so nothing is
                    // thrown. If all three are expired, the count reaches 3 and the check fails.
                    // An empty chain skips straight to the device check.
                    for (int i=0;i<chain.length;i++) {
                        try
                        {
                            chain[i].checkValidity();
                            break;
                        }
                        catch (Exception e)
                        {
                            countNullCert++;
                        }
                    }

                    if (chain.length > 0 && countNullCert >= chain.length)
                        throw new CertificateException("Certificate not valid or trusted.");
                    // and the chain must lead to a certificate the device trusts
                    deviceTrust.checkServerTrusted(chain, authType);
                }
            };

            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory()
                    .createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return sslContext.getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
        }
    }

}
