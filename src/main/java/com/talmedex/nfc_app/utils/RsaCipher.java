/*
 * Encrypts short strings with RSA and PKCS#1 v1.5 padding under a public key embedded as Base64
 * X.509 data, and returns raw bytes or Base64 text. One instance, created on first use, holds the
 * cipher. Each encrypt call decodes the key again and re-initializes that cipher. encryptToBase64
 * returns an empty string whenever encryption throws.
 */
package com.talmedex.nfc_app.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
    private static RsaCipher instance;
    private Cipher cipher;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static final RsaCipher getInstance() {
        if (instance == null) {
            instance = new RsaCipher();
        }

        return instance;
    }

    private RsaCipher() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException ase) {
            ase.printStackTrace();
        } catch (NoSuchPaddingException npe) {
            npe.printStackTrace();
        }
    }

    public byte[] encrypt(String plainText) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] bytePublicKey = Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDlOJu6TyygqxfWT7eLtGDwajtNFOb9I5XRb6khyfD1Yt3YiCgQWMNW649887VGJiGr/L5i2osbl8C9+WJTeucF+S76xFxdU6jE0NQ+Z+zEdhUTooNRaY5nZiu5PgDB0ED/ZKBUSLKL7eibMxZtMlUDHjm4gwQco1KRMDSmXSMkDwIDAQAB", Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // X509EncodedKeySpec reads the decoded bytes as a DER SubjectPublicKeyInfo structure.
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(bytePublicKey));
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // The plaintext bytes use the platform default charset. PKCS#1 v1.5 allows at most the
        // key's modulus length in bytes minus 11, and longer input throws
        // IllegalBlockSizeException.
        return cipher.doFinal(plainText.getBytes());
    }

    public String encryptToBase64(String plainText) {
        String result = "";

        try {
            byte[] encryptedBytes = encrypt(plainText);

            result = encodeBase64(encryptedBytes);
        } catch (Exception e) {
        }

        return result;
    }

    public String encodeBase64(byte[] encryptedBytes) {
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the result
        // may need trimming before it is embedded elsewhere.
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

}
