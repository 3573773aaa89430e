/*
 * Encrypts text to bytes and back with AES, using a key derived anew on every call from the
 * provider's app key.
 */
package security.crypto;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ad.loader.AdLoader;

// AES with a key made from the app key of the ad layer's provider.
public class CryptoUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encrypt(String text) {
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks and always adds some: 5 bytes of
            // text give 16, 16 bytes give 32.
            return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String decrypt(byte[] data) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), UTF8);
        } catch (GeneralSecurityException e) {
            // A wrong key or damaged bytes usually fail at the padding check and come out here as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // MD5 yields 16 bytes, which makes an AES-128 key; a new Cipher is built each call because
        // a Cipher holds state between calls.
        byte[] key = MessageDigest.getInstance("MD5").digest(AdLoader.getInstance().getProvider().getAppKey().getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
