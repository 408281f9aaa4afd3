/*
 * Encrypts strings with AES-CBC under a key built from the current date, and decrypts Base64
 * payloads whose first block is the IV. The two directions are not mirror images. encrypt builds
 * its own key and uses a fixed IV that it does not prepend to the output. decrypt takes a Base64
 * key from the caller and reads the IV from the input. Text is converted with UTF-8 in both
 * directions, and the cipher bytes travel as Base64.
 */
package com.talrivel.addthingsservice.http;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {



    public static String encrypt(String input) {
        // Key is today's date followed by a fixed suffix, cut to 16 bytes
        String keySeed = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime()) + "_KEY_PLACEHOLDER";
        // yyyyMMdd yields 8 digits, so the key is those 8 digits followed by the first 8 suffix
        // characters. In UTF-8 that is 16 bytes, an AES-128 key. The date comes from the default
        // calendar, so the key changes when the local day changes.
        String keyString = keySeed.substring(0, 16);

        byte[] key = (keyString).getBytes(Charset.forName("UTF-8"));

        byte[] inputBytes = (input).getBytes(Charset.forName("UTF-8"));

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.getBlockSize();
            // The IV is a constant 16-byte ASCII string, so equal input on the same day gives
            // equal output, and the receiver must already know this IV.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new IvParameterSpec("8080808080808080".getBytes(Charset.forName("UTF-8"))));
            // Base64.DEFAULT inserts line breaks into longer output and ends it with a newline.
            return Base64.encodeToString(
                    cipher.doFinal(inputBytes), Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(
                    "key argument does not contain a valid AES key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(
                    "Unexpected exception during encryption", e);
        }
    }


    /**
     * Both arguments are Base64. The decoded input must be the IV block followed by the cipher
     * text. Returns null when padding does not check out.
     */
    public static String decrypt(String input, String key) {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);

        byte[] inputBytes = Base64.decode(input, Base64.DEFAULT);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final int blockSize = cipher.getBlockSize();

            // The decoded key must be 16, 24 or 32 bytes long. Otherwise init throws
            // InvalidKeyException, which is rethrown as IllegalArgumentException.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            byte[] ivBytes = new byte[blockSize];
            // The input needs at least one 16-byte block, or this copy throws instead of returning
            // null. For example, 48 decoded bytes split into a 16-byte IV and 32 bytes of cipher
            // text.
            System.arraycopy(inputBytes, 0, ivBytes, 0, blockSize);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);


            // Everything after the leading IV block is the cipher text
            byte[] cipherText = new byte[inputBytes.length - blockSize];
            System.arraycopy(inputBytes, blockSize, cipherText, 0, cipherText.length);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] decryptedBytes = cipher.doFinal(cipherText);
            return new String(decryptedBytes, Charset.forName("UTF-8"));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(
                    "key argument does not contain a valid AES key");
        } catch (BadPaddingException e) {
            // Wrong key or corrupted data
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(
                    "Unexpected exception during decryption", e);
        }

    }
}
