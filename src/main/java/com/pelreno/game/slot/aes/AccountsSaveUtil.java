package com.pelreno.game.slot.aes;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps a value per id in three stores: a preferences key, a file on external storage (which
 * outlives a reinstall) and a file in the app's data. Reading the preferences falls back to the
 * app-data copy when the key is empty.
 */
public class AccountsSaveUtil {
    private static final String PREFS_NAME = "AccountsData";

    public static String getSharedPreferences(Context context, String id) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(id, "");
        if (TextUtils.isEmpty(value)) {
            value = readFile(new File(context.getFilesDir(), id));
        }
        return value;
    }

    public static void saveSharedPreferences(Context context, String value, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(id, value).commit();
    }

    public static void deleteSharedPreferences(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(id).commit();
        new File(context.getFilesDir(), id).delete();
    }

    public static String getSdcardData(Context context, String id) {
        return readFile(new File(sdcardDir(context), id));
    }

    public static void saveSdcardData(Context context, String value, String id) {
        writeFile(new File(sdcardDir(context), id), value);
    }

    public static void SaveAppDataUUID(Context context, String value, String id) {
        writeFile(new File(context.getFilesDir(), id), value);
    }

    private static File sdcardDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "." + context.getPackageName());
    }

    /** "" when the file is missing or unreadable. */
    private static String readFile(File file) {
        try {
            if (file.exists()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void writeFile(File file, String value) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
