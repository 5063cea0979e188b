package com.pelreno.game.slot.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older storage format, read only: Base64 of AES/ECB/PKCS5Padding text under its own key.
 */
public class AESUtil {
    static final byte[] KEY = "slotLegacyKey016".getBytes(StandardCharsets.UTF_8);

    public static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
