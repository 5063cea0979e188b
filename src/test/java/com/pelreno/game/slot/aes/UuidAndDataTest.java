/*
 * Tests the device-identity and data calls under Robolectric on CustomUnityPlayerActivity. setUp
 * fixes ANDROID_ID to "a" and opens the "AccountsData" preferences that AccountsSaveUtil uses, so
 * tests can clear or alter the stored records directly. The cases cover the plugin's encrypt and
 * decrypt, the name-based UUID, per-key SaveData, the order in which a saved UUID is looked up
 * across preferences, the app-data file and external storage, and the tagged and legacy record
 * formats.
 */
package com.pelreno.game.slot.aes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pelreno.game.slot.utils.CustomUnityPlayerActivity;
import com.pelreno.game.slot.utils.UUIDPlugin;
import com.pelreno.game.slot.utils.UnityPlugin;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Encrypt/decrypt, the device UUID, SaveData/ReadData/DeleteData, account data. */
@RunWith(RobolectricTestRunner.class)
public class UuidAndDataTest {
    /**
     * Granting or denying this permission decides whether the external-storage copy is written and
     * read, which the lookup-order test depends on.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Activity activity;
    private ShadowApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        app = shadowOf(activity.getApplication());
        prefs = activity.getSharedPreferences("AccountsData", Context.MODE_PRIVATE);
        // Each test starts from a known id, since Robolectric leaves ANDROID_ID unset.
        androidId("a");
    }

    private void androidId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Returns the saved UUID when a readable record is found, otherwise the UUID derived from the
     * current ANDROID_ID, as the tests below show.
     */
    private String checkUuid() {
        return UUIDUtilsNew.getCheckUUIDNew(activity);
    }

    /** Swaps one character of the stored record at index i. */
    private void spoil(String id, int i) {
        StringBuilder record = new StringBuilder(prefs.getString(id, ""));
        // Any character other than '0' becomes '0' and '0' becomes '1', so the record always
        // changes; i must be inside the record or this throws.
        record.setCharAt(i, record.charAt(i) == '0' ? '1' : '0');
        prefs.edit().putString(id, record.toString()).commit();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        UnityPlugin plugin = UnityPlugin.instance();
        // The empty string and non-ASCII text check that UTF-8 survives both ways.
        for (String text : new String[]{"hello", "", "{\"coins\":100}", "金币 ünï ✓"}) {
            assertEquals(text, plugin.decrypt(plugin.encrypt(text)));
        }
        StringBuilder forged = new StringBuilder(plugin.encrypt("hello"));
        // One changed Base64 character must make decryption fail, and the plugin reports that as
        // "" instead of throwing.
        forged.setCharAt(20, forged.charAt(20) == 'A' ? 'B' : 'A');
        assertEquals("", plugin.decrypt(forged.toString()));
        assertEquals("", plugin.decrypt("not ours"));
    }

    @Test
    public void getUuidIsNamedFromTheAndroidId() {
        UUIDPlugin plugin = UUIDPlugin.Instance();
        String a = plugin.GetUUID();
        assertEquals(a, plugin.GetUUID());
        // Version 3 is the name-based MD5 UUID, so the same ANDROID_ID gives the same UUID and
        // changing it to "b" gives another.
        assertEquals(3, UUID.fromString(a).version());
        androidId("b");
        assertEquals("b", plugin.GetAndroidId());
        assertNotEquals(a, plugin.GetUUID());
    }

    @Test
    public void saveDataIsReadBackPerKeyUntilDeleted() {
        UUIDPlugin plugin = UUIDPlugin.Instance();
        plugin.SaveData("coins", "100");
        plugin.SaveData("level", "7");
        assertEquals("100", plugin.ReadData("coins"));
        assertEquals("7", plugin.ReadData("level"));
        plugin.DeleteData("coins");
        // DeleteData removes only its own key, and a missing key reads as "".
        assertEquals("", plugin.ReadData("coins"));
        assertEquals("7", plugin.ReadData("level"));
    }

    /** The saved record is read from prefs, then the app-data copy, then external storage if allowed. */
    @Test
    public void savedUuidOutlivesItsStoresInLookupOrder() {
        app.grantPermissions(WRITE);
        String a = UUIDUtilsNew.getUUID(activity);
        UUIDUtilsNew.saveUUID(activity);
        // From here saves skip external storage, so that copy keeps a while the preferences and
        // app-data copies now hold b.
        app.denyPermissions(WRITE);
        androidId("b");
        String b = UUIDUtilsNew.getUUID(activity);
        UUIDUtilsNew.saveUUID(activity);
        androidId("c");
        assertEquals(b, checkUuid());
        // With the preferences cleared, b is found in the app-data file.
        prefs.edit().clear().commit();
        assertEquals(b, checkUuid());
        new File(activity.getFilesDir(), "device_uuid").delete();
        // With both local copies gone and external storage denied, the fallback is the UUID from
        // the current id "c".
        assertEquals(UUIDUtilsNew.getUUID(activity), checkUuid());
        app.grantPermissions(WRITE);
        // Once the permission is back, the external copy written first is found, giving a.
        assertEquals(a, checkUuid());
    }

    @Test
    public void accountsDataIsKeptPerId() {
        app.grantPermissions(WRITE);
        UUIDUtilsNew.saveAccountsData(activity, "{\"coins\":1}", "p1");
        UUIDUtilsNew.saveAccountsData(activity, "{\"coins\":2}", "p2");
        assertEquals("{\"coins\":2}", UUIDUtilsNew.getAccountsData(activity, "p2"));
        // An id never saved reads as "".
        assertEquals("", UUIDUtilsNew.getAccountsData(activity, "p3"));
        prefs.edit().clear().commit();
        new File(activity.getFilesDir(), "p1").delete();
        // Both local copies of p1 are gone, so its value comes from the external copy written
        // while permission was granted.
        assertEquals("{\"coins\":1}", UUIDUtilsNew.getAccountsData(activity, "p1"));
    }

    /** The older untagged format: MD5 (32 lowercase hex) of the AESUtil text, then that text. */
    private String legacyRecord(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESUtil.KEY, "AES"));
        String aes = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(UTF_8)));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(aes.getBytes(UTF_8));
        // BigInteger with signum 1 keeps the digest positive and %032x pads leading zeros, so the
        // hash is always 32 characters, like MD5Util's.
        return String.format("%032x", new BigInteger(1, md5)) + aes;
    }

    @Test
    public void untaggedRecordIsReadInTheLegacyFormat() throws Exception {
        String legacy = legacyRecord("{\"uuid\":\"old-uuid\"}");
        prefs.edit().putString("device_uuid", legacy).commit();
        // A record without the tag is read as legacy and its uuid field is returned.
        assertEquals("old-uuid", checkUuid());
        prefs.edit().putString("device_uuid", UUIDUtilsNew.AESNEWTAG + legacy).commit();
        // A legacy body behind the new tag is not accepted, so the lookup falls back to the
        // derived UUID.
        assertEquals(UUIDUtilsNew.getUUID(activity), checkUuid());
    }

    @Test
    public void recordWhoseMd5NoLongerMatchesIsNotTrusted() throws Exception {
        UUIDUtilsNew.saveUUID(activity);
        androidId("b");
        String fallback = UUIDUtilsNew.getUUID(activity);
        // Alters the first character after the tag; with the app-data copy deleted and external
        // storage not granted, nothing valid remains.
        spoil("device_uuid", UUIDUtilsNew.AESNEWTAG.length());
        new File(activity.getFilesDir(), "device_uuid").delete();
        assertEquals(fallback, checkUuid());
        prefs.edit().putString("device_uuid", legacyRecord("{\"uuid\":\"old-uuid\"}")).commit();
        // Index 0 is the first hex digit of the legacy MD5, so the stored digest no longer matches
        // the text and the record is rejected.
        spoil("device_uuid", 0);
        assertEquals(fallback, checkUuid());
    }
}
