/*
 * Encrypts and decrypts strings with AES in ECB mode and passes ciphertext around as hex text
 * through HexUtils. The constructor builds the key spec and the cipher once. Each encrypt or
 * decrypt call re-initializes that one shared cipher in its own mode, so calls on one instance
 * must not overlap. Failures are logged and the method returns an empty string instead of
 * throwing.
 */
package com.talmedex.nfc_app.utils;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesEcbCipher
{
    private String keyText="";

    Cipher cipher;
    SecretKeySpec keySpec;

    public AesEcbCipher(String keyText)
    {
        cipher = null;
        keySpec = null;
        this.keyText = keyText;

        // The key is the raw bytes of keyText in the platform default charset. AES accepts only
        // 16, 24 or 32 bytes, and any other length shows up as InvalidKeyException when init runs.
        keySpec = new SecretKeySpec(this.keyText.getBytes(), "AES");

        try {
            // Zero-byte padding fills the input with zero bytes up to a multiple of 16. For
            // example, 5 bytes of plaintext become one 16-byte block, which is 32 hex characters.
            cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
        } catch (NoSuchAlgorithmException e) {
            Log.v("XMLData",e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.v("XMLData",e.getMessage());
        }
    }

    public String encrypt(String plainText)
    {
        String encryptedValue="";

        try {
            // Init has to run on every call because decrypt switches the same cipher into decrypt
            // mode.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            byte[] plaintxt = plainText.getBytes();
            byte[] cipherText = cipher.doFinal(plaintxt);
            // The ciphertext goes out as uppercase hex, two characters per byte.
            encryptedValue = HexUtils.bytesToHex(cipherText);

        } catch (InvalidKeyException e) {
            Log.v("XMLData",e.getMessage());
        } catch (BadPaddingException e) {
            Log.v("XMLData",e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.v("XMLData",e.getMessage());
        }

        return encryptedValue;
    }

    public String decrypt(String cipherText)
    {
        String decryptedValue="";

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            // A hex string of odd length or with a non-hex digit makes this throw an exception
            // that none of the catches below handle, so it reaches the caller.
            byte[] rawCipherText = HexUtils.hexToBytes(cipherText);
            byte[] rawPlainText = cipher.doFinal(rawCipherText);
            // The bytes are decoded with the platform default charset, to match how encrypt turned
            // the text into bytes.
            decryptedValue = new String(rawPlainText);

        } catch (InvalidKeyException e) {
            Log.v("XMLData",e.getMessage());
        } catch (BadPaddingException e) {
            Log.v("XMLData",e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.v("XMLData",e.getMessage());
        }

        return decryptedValue;
    }

}
