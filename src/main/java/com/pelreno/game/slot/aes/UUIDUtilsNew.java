/*
 * Builds a stable device id and stores and reads it, and per-account records, in a tamper-checked
 * encrypted form. getUUID hashes the Android ID into a name-based UUID. getJson wraps that id in
 * JSON, and getMd5JsonNew encrypts it and prefixes a tag and an MD5 digest. The save methods write
 * that record to shared preferences, to external storage when permitted, and to app data. The read
 * path checks preferences first, then external storage, verifies the digest, decrypts and extracts
 * the "uuid" entry, and regenerates the id when nothing usable is found.
 */
package com.pelreno.game.slot.aes;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.pelreno.game.slot.utils.CommonTools;
import com.pelreno.game.slot.utils.PermissionsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

/**
 * 根据deviceId生成uuid的最小工具模块
 */
public class UUIDUtilsNew{

    /**
     * Marks the newer storage format: getUUIDFromSave checks for it to choose parseUUIDNew over
     * parseUUID, and parseSaveDataNew strips exactly its length before reading the digest.
     */
    public static final String AESNEWTAG = "ARTRIXPOKER";

    /**
     * Encrypts with AESUtilNew and returns null both for empty input and when encryption throws,
     * which getMd5JsonNew treats as nothing to store.
     */
    private static String getAESJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        String encrypt=null;
        try {
            encrypt = AESUtilNew.encrypt(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        return encrypt;
    }

    /**
     * Looks in shared preferences first, and on external storage only when that is empty and
     * storage permission is granted. Returns the decrypted JSON, null when the digest check or
     * decryption fails, or an empty string when no record was found.
     */
    public static String getAccountsData(Context context, String id) {
        String saveData = AccountsSaveUtil.getSharedPreferences(context, id);
        if (TextUtils.isEmpty(saveData)) {
            if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveData = AccountsSaveUtil.getSdcardData(context, id);
            }
        }
        if (!TextUtils.isEmpty(saveData)) {
            return parseSaveDataNew(saveData);
        }
        return "";
    }

    /**
     * Uses the same lookup order as getAccountsData, but for the device record; getUUIDFromSave
     * regenerates the id when nothing usable is found, so callers get a value even before saveUUID
     * has ever run.
     */
    public static String getCheckUUIDNew(Context context) {
        String saveData = SaveUtil.getSharedPreferencesUUID(context);
        if (TextUtils.isEmpty(saveData)) {
            if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveData = SaveUtil.getSdcardValue(context);
            }
        }
        String uuid = getUUIDFromSave(context, saveData);
        CommonTools.logDebug("UnityPlugin","getCheckUUIDNew: "+uuid);
        return uuid;
    }

    /**
     * Builds the JSON written by saveUUID: a map holding the derived id under "uuid", the key that
     * parseUUID and parseUUIDNew read back.
     */
    public static String getJson(Context context) {
        HashMap<String, String> map = new HashMap<>();
        String uuid = getUUID(context);
        CommonTools.logDebug("UnityPlugin","getJsonuuid:"+uuid);
        if (!TextUtils.isEmpty(uuid)) {
            map.put("uuid", uuid);
        }
        return getJson(map);
    }

    private static String getJson(HashMap<String, String> map) {
        return JsonUtil.createJson(map);
    }

    /**
     * The stored record is AESNEWTAG, then the MD5 of the ciphertext, then the ciphertext; hashing
     * the ciphertext lets the parse methods reject altered data before decrypting. Returns null
     * when encryption yields nothing.
     */
    public static String getMd5JsonNew(String json) {
        CommonTools.logDebug("UnityPlugin","getMd5Json:"+json);
        String AESJson = getAESJson(json);
        CommonTools.logDebug("UnityPlugin","getAESJson:"+AESJson);
        if (!TextUtils.isEmpty(AESJson)) {
            String md5Str = MD5Util.getMD5Str(AESJson);
            CommonTools.logDebug("UnityPlugin","getMD5Str:"+md5Str);
            return AESNEWTAG+md5Str+AESJson;
        }
        return null;
    }

    /* 根据device信息生成一个唯一字符串 */
    public static String getUUID(Context context){
        // When the Android ID is missing, a random value is used instead, so the result then
        // differs between calls and only a saved record keeps it stable.
        String androidId = UniqueIdUtil.getAndroidId(context);
        String uuid="android";
        if(TextUtils.isEmpty(androidId)){
            androidId=UniqueIdUtil.getRandomUUID();
        }
        uuid= uuid+androidId;
        String dbUUID="";
        try {
            // nameUUIDFromBytes yields a name-based (version 3) UUID, so a given Android ID always
            // maps to the same 36-character id.
            UUID cuuid = UUID.nameUUIDFromBytes(uuid.getBytes("UTF-8"));
            dbUUID=cuuid.toString().toLowerCase();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the raw "android" plus ID string rather than returning an empty one.
            dbUUID = uuid;
        }
        return dbUUID;
    }

    /* 根据保存的数据，生成UUID, 内部调用 */
    public static String getUUIDFromSave(Context context, String encryptData) {
        String uuid = null;
        if (!TextUtils.isEmpty(encryptData)) {
            // Records without the tag are treated as the older format and decrypted with AESUtil
            // instead of AESUtilNew.
            if(encryptData.startsWith(AESNEWTAG)){
                uuid = parseUUIDNew(encryptData);
            }else{
                uuid = parseUUID(encryptData);
            }

            if (!TextUtils.isEmpty(uuid)) {
                return uuid;
            }
        }
        // Reached for missing, corrupt or uuid-less data; the regenerated value is returned but
        // not written back here.
        uuid = getUUID(context);
        return uuid;
    }

    /* 解析保存的数据，生成json, 内部调用 */
    public static String parseSaveData(String dataValue) {
        if (TextUtils.isEmpty(dataValue)) {
            return null;
        }
        // Layout is a 32-character digest followed by the ciphertext; the digest must equal the
        // MD5 of that ciphertext, or null is returned without decrypting.
        String md5Str = dataValue.substring(0, 32);
        String AESStr = dataValue.substring(32, dataValue.length());
        String resultAes = null;
        String myEncryptMd5 = MD5Util.getMD5Str(AESStr);
        if(md5Str.equals(myEncryptMd5)){
            try {
                resultAes = AESUtil.decrypt(AESStr);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return resultAes;
    }

    /* 解析保存的数据，生成json, 内部调用 新版*/
    public static String parseSaveDataNew(String dataValue) {
        if (TextUtils.isEmpty(dataValue)) {
            return null;
        }
        // Drops the tag by its length alone; the rest has the same digest-plus-ciphertext layout
        // as in parseSaveData but decrypts with AESUtilNew.
        dataValue = dataValue.substring(AESNEWTAG.length(), dataValue.length());
        String md5Str = dataValue.substring(0, 32);
        String AESStr = dataValue.substring(32, dataValue.length());
        String resultAes = null;
        String myEncryptMd5 = MD5Util.getMD5Str(AESStr);
        if(md5Str.equals(myEncryptMd5)){
            try {
                resultAes = AESUtilNew.decrypt(AESStr);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return resultAes;
    }

    /* 解析保存的数据，生成uuid, 内部调用 */
    public static String parseUUID(String encryptData) {
        // Any exception from parsing or decoding is swallowed and turns into null, which
        // getUUIDFromSave treats as no saved id.
        try{
            String json = parseSaveData(encryptData);
            if (!TextUtils.isEmpty(json)) {
                HashMap<String, String> map = JsonUtil.parseJson(json);
                if (map != null && map.containsKey("uuid")) {
                    return map.get("uuid");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /* 解析保存的数据，生成uuid, 内部调用 */
    public static String parseUUIDNew(String encryptData) {
        // Same catch-all as parseUUID, so a bad tagged record also ends in null and a regenerated
        // id.
        try{
            String json = parseSaveDataNew(encryptData);
            if (!TextUtils.isEmpty(json)) {
                HashMap<String, String> map = JsonUtil.parseJson(json);
                if (map != null && map.containsKey("uuid")) {
                    return map.get("uuid");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /* 根据账户id对数据进行存储*/
    public static void saveAccountsData(Context context, String value, String id) {
        // Nothing is written when encryption fails; otherwise the same record goes to preferences,
        // to external storage when permitted, and to app data, the first two being where
        // getAccountsData looks.
        String saveData = getMd5JsonNew(value);
        if (TextUtils.isEmpty(saveData)) {
            return;
        }
        AccountsSaveUtil.saveSharedPreferences(context, saveData, id);
        if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AccountsSaveUtil.saveSdcardData(context, saveData, id);
        }
        AccountsSaveUtil.SaveAppDataUUID(context, saveData, id);
    }

    /**
     * Derives the device id, wraps it in JSON and stores it through the private overload.
     */
    public static void saveUUID(Context context) {
        saveUUID(context, getJson(context));
    }

    /** 保存 uuid 存储到本地 */
    private static void saveUUID(Context context, String uuidStr) {
        // Mirrors saveAccountsData with SaveUtil in place of AccountsSaveUtil, storing the tagged
        // record that getCheckUUIDNew reads back.
        String saveData = getMd5JsonNew(uuidStr);
        if (TextUtils.isEmpty(saveData)) {
            return;
        }
        CommonTools.logDebug("UnityPlugin", "saveUUID:" + saveData);
        SaveUtil.saveSharedPreferencesUUID(context, saveData);
        if (PermissionsUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SaveUtil.saveSdcardUUID(context, saveData);
        }
        SaveUtil.SaveAppDataUUID(context, saveData);
    }

}
