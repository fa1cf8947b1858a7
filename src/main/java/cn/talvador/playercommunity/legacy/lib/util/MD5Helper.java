/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the digest as lowercase hex.
 */
package cn.talvador.playercommunity.legacy.lib.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {

    /**
     * Lowercase 32-char hex MD5 of the UTF-8 bytes, e.g. "" gives d41d8cd98f00b204e9800998ecf8427e.
     */
    public static String getMD5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            // Signum 1 keeps the number non-negative, and %032x restores leading zeros, so the
            // result is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
