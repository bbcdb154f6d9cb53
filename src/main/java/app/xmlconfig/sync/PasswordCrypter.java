/*
 * Turns bytes into AES ciphertext carried as URL-safe, unwrapped Base64 text, and turns such text
 * back into a UTF-8 string, using one fixed key held in the class. decrypt only reverses text that
 * encrypt made. Both methods catch every failure, print its stack trace and return an empty
 * string, so a caller cannot tell an error from empty output.
 */
package app.xmlconfig.sync;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCrypter {

    /**
     * AES accepts this key only while its UTF-8 bytes number 16, 24 or 32; any other length makes
     * init throw, and then both methods return an empty string.
     */
    private static final byte[] KEY = "br.com.torvelio!".getBytes(StandardCharsets.UTF_8);

    /**
     * Encrypt
     * @param data Plain bytes.
     * @return AES encrypted bytes as URL safe Base64, or an empty text on error.
     */
    public static String encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));

            return Base64.encodeToString(cipher.doFinal(data), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Decrypt
     * @param text Text made by encrypt.
     * @return Plain text, or an empty text on error.
     */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));

            return new String(cipher.doFinal(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
