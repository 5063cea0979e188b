/*
 * Hashes a string to lowercase hex MD5 text, the same 32-character form that UuidAndDataTest's
 * legacy records start with.
 */
package com.pelreno.game.slot.aes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {
    /**
     * 32 lowercase hex characters of the MD5 of the UTF-8 bytes.
     */
    public static String getMD5Str(String str) {
        try {
            // A null str throws here and is caught below, so it gives "" like a missing MD5
            // algorithm.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255, so -1 prints "ff" and 10 prints
                // "0a", always two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
