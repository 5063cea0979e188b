/*
 * Calls UnityPlugin's methods one by one, as Unity would, against a running
 * CustomUnityPlayerActivity. Their effects are checked through Robolectric's shadows: started
 * activities, the clipboard, the package manager, dialogs and log entries. started takes the next
 * started intent and compares action and data as one string, and install registers another app's
 * activity with an intent filter so that resolution and install checks can find it.
 */
package com.pelreno.game.slot.utils;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.*;
import android.provider.Settings;
import android.widget.DatePicker;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** UnityPlugin's calls as Unity makes them. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private static final String PKG = "com.pelreno.game.slot";
    private CustomUnityPlayerActivity activity;
    /**
     * UnityPlugin.instance() is a singleton shared with the other test classes.
     */
    private UnityPlugin plugin = UnityPlugin.instance();
    private PackageManager pm;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        pm = activity.getPackageManager();
    }

    private Intent started(String action, String data) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Joining the two parts gives one readable failure, and a missing data string shows as
        // "null", so started(action, null) expects "action null".
        assertEquals(action + " " + data, i.getAction() + " " + i.getDataString());
        return i;
    }

    private static String subjectAndText(Intent i) {
        return i.getStringExtra(EXTRA_SUBJECT) + "|" + i.getStringExtra(EXTRA_TEXT);
    }

    /** Installs an app with an activity for this action, category (and scheme). */
    private void install(String pkg, String action, String category, String... scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Only the first scheme is used, and with none the filter matches on action and category
        // alone.
        if (scheme.length > 0) filter.addDataScheme(scheme[0]);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(c);
        shadowOf(pm).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void copyToClipboardPutsTheText() {
        plugin.CopyToClipboard("code-42");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("code-42", clip.getItemAt(0).getText().toString());
        assertEquals("", plugin.GetClipboradData());
    }

    @Test
    public void settingsScreensAreStarted() {
        plugin.SetNotifiaction();
        // The notification settings screen must name the game's package.
        assertEquals(PKG, started(Settings.ACTION_APP_NOTIFICATION_SETTINGS, null).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        plugin.SetChannel("daily");
        // A channel's settings screen is opened by its full id, the package plus ".daily".
        assertEquals(PKG + ".daily", started(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, null).getStringExtra(Settings.EXTRA_CHANNEL_ID));
        plugin.GotoAppDetailsSetting();
        // App details are opened by a "package:" data Uri rather than by an extra.
        started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + PKG);
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void deviceFactsComeFromThePlatform() {
        shadowOf(pm).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        // getTi must return this install time as its decimal string.
        shadowOf(pm).getInternalMutablePackageInfo(PKG).firstInstallTime = 1700000000000L;
        assertTrue(plugin.GetKB() && plugin.GetP());
        // GetEm must agree with whether any supported ABI names x86.
        assertEquals(Arrays.toString(Build.SUPPORTED_ABIS).contains("x86"), plugin.GetEm());
        // the data dir is not /data/data/<package>, and the folder above it can be read
        assertTrue(plugin.GetMu());
        assertEquals(Build.VERSION.SDK_INT, plugin.getSdkInt());
        assertEquals("1700000000000", plugin.getTi());
        // 1L << 30 is 1073741824 bytes.
        assertEquals(1L << 30, plugin.GetSDCardAvailableSize());
        assertEquals("en-US", plugin.GetDefaultLanguage());
        // A known currency code formats 1.5 as "$1.50", and an unknown code gives an empty string.
        assertEquals("$1.50", plugin.GetCurrencyPrice("USD", 1.5));
        assertEquals("", plugin.GetCurrencyPrice("XYZ", 1.5));
    }

    @Test
    public void otherAppsGetTheirIntents() {
        plugin.SendSMSTo("join me");
        // The SMS goes to "smsto:" with no number, and the text travels in the "sms_body" extra.
        assertEquals("join me", started(ACTION_SENDTO, "smsto:").getStringExtra("sms_body"));
        plugin.ShareTo("Slots", "join me");
        // ShareTo wraps a send intent in a chooser, and its subject and text are read from the
        // wrapped intent.
        assertEquals("Slots|join me", subjectAndText(started(ACTION_CHOOSER, null).getParcelableExtra(EXTRA_INTENT)));
        plugin.sendEmail("mailto:help@example.com", "Help", "Hi");
        // The mailto string becomes the intent's data, and subject and body become the extras.
        assertEquals("Help|Hi", subjectAndText(started(ACTION_SENDTO, "mailto:help@example.com")));
        plugin.gotoFbFansPage("123");
        started(ACTION_VIEW, "fb://page/123");
    }

    @Test
    public void startAppOnlyStartsAnInstalledApp() throws Exception {
        install("com.example.poker", ACTION_MAIN, CATEGORY_LAUNCHER);
        assertTrue(plugin.IsInstalledApk("com.example.poker"));
        assertFalse(plugin.IsInstalledApk("com.example.missing"));
        // For a package the package manager does not know, StartApp starts nothing.
        plugin.StartApp("com.example.missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
        plugin.StartApp("com.example.poker");
        assertEquals("com.example.poker", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void openMarketPrefersThePlayStore() throws Exception {
        String url = "https://play.google.com/store/apps/details?id=com.example.poker";
        plugin.OpenMarket("com.example.poker");
        // With no store app able to handle the https link, the intent carries no package and opens
        // in any viewer.
        assertNull(started(ACTION_VIEW, url).getPackage());
        install("com.android.vending", ACTION_VIEW, CATEGORY_DEFAULT, "https");
        plugin.OpenMarket("com.example.poker");
        // Once com.android.vending can handle https views, the same call pins the intent to that
        // package.
        assertEquals("com.android.vending", started(ACTION_VIEW, url).getPackage());
    }

    @Test
    public void finishUnityActivityFinishesIt() {
        plugin.FinishUnityActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void datePickerSendsThePickedDate() {
        plugin.ShowDatePicker("Calendar", "2024", "3", "5");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker p = dialog.getDatePicker();
        // "3" is shown as month 2 because DatePicker counts months from 0, and OnDateSet reports 3
        // again.
        assertEquals("2024-2-5", p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calendar.OnDateSet|2024-3-5", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        // The year is parsed as a number, so a word fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> plugin.ShowDatePicker("Calendar", "soon", "3", "5"));
    }

    @Test
    public void applinkDataIsTheTargetUrl() {
        // The activity's intent has no "al_applink_data" extra yet, so the answer is empty.
        assertEquals("", plugin.getApplinkData());
        String url = "https://example.com/gift?id=7";
        Bundle link = new Bundle();
        link.putString("target_url", url);
        // The link arrives as a bundle under "al_applink_data" whose "target_url" is returned as
        // it stands.
        activity.setIntent(new Intent(ACTION_VIEW).putExtra("al_applink_data", link));
        assertEquals(url, plugin.getApplinkData());
    }

    @Test
    public void setDebugTurnsLoggingOn() {
        // With debug off, logPurchaseData logs nothing under the UnityPlugin tag.
        plugin.setDebug(false);
        plugin.logPurchaseData("gems", "1.99", "USD");
        assertTrue(ShadowLog.getLogsForTag("UnityPlugin").isEmpty());
        plugin.setDebug(true);
        plugin.logPurchaseData("gems", "1.99", "USD");
        // With debug on, the entry ends in price and currency joined by a dash.
        assertTrue(ShadowLog.getLogsForTag("UnityPlugin").get(0).msg.endsWith("1.99-USD"));
    }
}
