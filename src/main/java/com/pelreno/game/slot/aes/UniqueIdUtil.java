/*
 * Supplies the two raw inputs for device identity: the system ANDROID_ID, and a new random UUID on
 * each call.
 */
package com.pelreno.game.slot.aes;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class UniqueIdUtil {
    public static String getAndroidId(Context context) {
        // Settings.Secure returns null when the id is unset, as under Robolectric until a test
        // sets it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }
}
