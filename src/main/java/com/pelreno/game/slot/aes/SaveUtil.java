/*
 * Fixes the AccountsSaveUtil id to one name so every getter and setter here works on the same
 * record. The preferences read falls back to the app-data file that SaveAppDataUUID writes, while
 * the external-storage copy is read and written only through its own pair of methods.
 */
package com.pelreno.game.slot.aes;

import android.content.Context;

/**
 * The device UUID record, kept in AccountsSaveUtil's three stores under its own id.
 */
public class SaveUtil {
    /**
     * Serves as both the preferences key and the file name in the app-data and external folders;
     * UuidAndDataTest deletes the app-data file by this name.
     */
    private static final String UUID_ID = "device_uuid";

    public static String getSharedPreferencesUUID(Context context) {
        return AccountsSaveUtil.getSharedPreferences(context, UUID_ID);
    }

    public static void saveSharedPreferencesUUID(Context context, String value) {
        AccountsSaveUtil.saveSharedPreferences(context, value, UUID_ID);
    }

    public static String getSdcardValue(Context context) {
        return AccountsSaveUtil.getSdcardData(context, UUID_ID);
    }

    public static void saveSdcardUUID(Context context, String value) {
        AccountsSaveUtil.saveSdcardData(context, value, UUID_ID);
    }

    public static void SaveAppDataUUID(Context context, String value) {
        AccountsSaveUtil.SaveAppDataUUID(context, value, UUID_ID);
    }
}
