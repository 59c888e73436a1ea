/*
 * Builds an encryption Cipher whose AES key lives in the Android key store and needs user
 * authentication for each use, and separately launches the lock screen's credential check.
 * createCipher calls loadKeyStoreAndGenerateKey, then reads the key back by the same alias through
 * getSecretKey, wrapping each checked failure in CryptoException. The key APIs need API 23 or
 * later, and FingerprintAuthenticator calls in only after its readiness check passed on such a
 * device.
 */
package com.garteno.digital_authentication;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Utility methods for AndroidKeyStore operations.
 */
public final class KeyStoreHelper {

    /**
     * Loads the AndroidKeyStore and generates a new AES key under the fingerprint alias.
     */
    private static KeyStore loadKeyStoreAndGenerateKey() throws CryptoException {
        KeyStore keyStore = null;
        KeyGenerator keyGenerator = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before keys can be read
            // from it.
            keyStore.load(null);
            // This alias must match the one in getSecretKey, or the lookup there finds no key.
            keyGenerator.init(new KeyGenParameterSpec.Builder("com.hanbiro.fingerprint",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // Generating under an existing alias replaces the old key, so every createCipher call
            // discards the previous one.
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new CryptoException(exc);
        }
        return keyStore;
    }

    private static SecretKey getSecretKey(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // Returns null when no key exists under the alias, and the cast passes that null through.
        return (SecretKey) keyStore.getKey("com.hanbiro.fingerprint", null);
    }

    /**
     * Create an AES encryption Cipher using PKCS7 padding and an AndroidKeyStore key.
     */
    public static Cipher createCipher() throws CryptoException {
        KeyStore keyStore = loadKeyStoreAndGenerateKey();
        Cipher cipher = null;
        try {
            // The transformation must agree with the key's block mode and padding, here
            // AES/CBC/PKCS7Padding, or init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE,getSecretKey(keyStore));

        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                UnrecoverableKeyException |
                KeyStoreException e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }

        return cipher;
    }

    /**
     * Returns true only when the confirm-credential screen was started, and its outcome arrives in
     * the activity's onActivityResult with requestCode. Below API 21, without a secure keyguard,
     * or on any exception, it returns false.
     */
    public static boolean requestDeviceCredential(Activity activity, int requestCode, String title, String description) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                if (km != null && km.isKeyguardSecure()) {
                    Intent authIntent = km.createConfirmDeviceCredentialIntent(title, description);
                    activity.startActivityForResult(authIntent, requestCode);
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * A checked wrapper that carries the underlying key store or cipher exception as its cause.
     */
    static class CryptoException extends Exception {
        CryptoException(Exception innerException) {
            super(innerException);
        }
    }

}
