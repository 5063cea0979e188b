/*
 * Covers UnityPlugin's channel calls and its local notifications, from sendPushNotifaction through
 * the alarm to the tap. setUp starts the game activity, keeps the NotificationManager and the
 * shadow AlarmManager, and puts WorkManager on a synchronous executor so image work finishes while
 * the alarm is handled. ring fires the next scheduled alarm and idles the main looper before
 * reading notification 7. png and tap are public and static so that PushTest can reuse them.
 */
package com.pelreno.game.slot.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pelreno.game.slot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notification channels, and local notifications from Unity's call to the tap. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PKG = "com.pelreno.game.slot";
    /**
     * A shared singleton, so the message reads below consume state that later asserts depend on.
     */
    private final UnityPlugin plugin = UnityPlugin.instance();
    private Application app;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** A PNG file standing in for an image on the web; returns its file: URL. */
    public static String png() throws IOException {
        // The file name is fixed, so each call overwrites the previous picture in the cache dir.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // This writes a real 40 by 20 PNG at quality 100, so decoding it later succeeds.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is a file: URI string, which lets the image URL fields point at a local file.
        return file.toURI().toString();
    }

    /** Unity's notification 7 is due: the alarm goes off; returns what was posted. */
    private Notification ring() {
        // This fires whichever alarm is due next, so a test must have scheduled one before calling
        // ring.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The result is null when the alarm posted nothing under id 7, which the text-only test
        // checks.
        return shadowOf(nm).getNotification(7);
    }

    /** The user taps n: its intent resolves to the game, which starts from a copy, as the system hands one. */
    public static void tap(Notification n) {
        // Working on a copy means the activity cannot change the saved intent, so tapping the same
        // notification again sees the original extras.
        Intent tap = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(CustomUnityPlayerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Robolectric.buildActivity(CustomUnityPlayerActivity.class, tap).setup();
    }

    @Test
    public void channelsAreMadeUnderThePackageAndClosedOnlyAtImportanceNone() {
        // Three names and one JSON entry give only three channels, so the empty name creates none.
        plugin.CreateChannel(new String[]{"daily", "", "promo"});
        // Each entry's id becomes the channel id suffix after the package, and its name becomes
        // the shown name.
        plugin.CreateChannel2("[{\"id\":\"gift\",\"name\":\"Gifts\"}]");
        assertEquals(3, nm.getNotificationChannels().size());
        assertEquals("promo", nm.getNotificationChannel(PKG + ".promo").getName().toString());
        assertEquals("Gifts", nm.getNotificationChannel(PKG + ".gift").getName().toString());
        assertTrue(plugin.IsChannelOpen("gift"));
        nm.getNotificationChannel(PKG + ".gift").setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(plugin.IsChannelOpen("gift"));
    }

    @Test
    public void alarmPostsTheNotificationWhoseTapGivesTheGameItsActionOnce() {
        plugin.sendPushNotifaction("{\"time\":100,\"title\":\"T\",\"content\":\"C\",\"viewType\":7,\"action\":\"x\"}");
        // A time of 100 must become a trigger time of 100000, a factor of 1000.
        assertEquals(100000, alarms.peekNextScheduledAlarm().triggerAtTime);
        Notification n = ring();
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PKG, n.getChannelId());

        tap(n);
        // The tap hands the game only the action, wrapped as a JSON object, and the next read is
        // empty.
        assertEquals("{\"action\":\"x\"}", plugin.getPushNotifactionMsg());
        assertEquals("", plugin.getPushNotifactionMsg());

        // A later notification of another viewType leaves the older one's message to it.
        plugin.sendPushNotifaction("{\"time\":100,\"content\":\"C\",\"viewType\":8,\"action\":\"y\"}");
        // This notification posts under id 8, not 7, so the alarm is fired by hand instead of
        // through ring.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        tap(n);
        // n's own intent still carries action x after the id 8 notification was posted.
        assertEquals("{\"action\":\"x\"}", plugin.getPushNotifactionMsg());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        plugin.sendPushNotifaction("{\"time\":100,\"viewType\":7}");
        plugin.sendPushNotifaction("{\"time\":100,\"viewType\":8}");
        // Cancelling viewType 7 must leave only the alarm for 8, whose pending intent carries
        // "vtype" 8.
        plugin.cancelPushNotifaction(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The default of 0 means a missing extra fails this assert rather than matching by
        // accident.
        assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("vtype", 0));
    }

    @Test
    public void imagesGoThroughTheWorkerIntoTheCustomLayoutsAndTheTapGivesTheAction() throws IOException {
        String url = png();
        // This payload has no time field, yet ring finds an alarm to fire, so one is still
        // scheduled.
        plugin.sendPushNotifaction("{\"title\":\"T\",\"content\":\"C\",\"viewType\":7,\"action\":\"x\",\"picUrlSmall\":\"" + url
                + "\",\"picUrlBig\":\"" + url + "\"}");
        Notification n = ring();
        // The image fields switch the notification to the custom small and big layouts.
        assertEquals(R.layout.notice_view, n.contentView.getLayoutId());
        assertEquals(R.layout.notice_view_big, n.bigContentView.getLayoutId());
        tap(n);
        assertEquals("{\"action\":\"x\"}", plugin.getPushNotifactionMsg());
    }

    @Test
    public void textOnlyNeedsContentButAMissingTitleTakesTheAppLabel() {
        plugin.sendPushNotifaction("{\"title\":\"T\",\"viewType\":7}");
        // A title without content posts nothing.
        assertNull(ring());
        plugin.sendPushNotifaction("{\"content\":\"C\",\"viewType\":7}");
        // Content without a title is posted with the application's label as its title.
        Notification n = ring();
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                n.extras.getString(Notification.EXTRA_TITLE));
    }
}
