/*
 * Drives MyFirebaseMessagingService under Robolectric the way Firebase would. Each test hands it a
 * RemoteMessage whose data bundle holds a JSON string under "slot", reads back what the shadow
 * NotificationManager holds under the vtype id, and taps it through NotificationsTest.tap. It then
 * checks what UnityPlugin's getGcmMsg gives the game. setUp puts WorkManager on a synchronous
 * executor so image work finishes inside onMessageReceived, and tearDown closes the work database
 * so the next test can initialise a fresh one.
 */
package com.pelreno.game.slot.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelreno.game.slot.R;
import com.pelreno.game.slot.utils.CustomUnityPlayerActivity;
import com.pelreno.game.slot.utils.NotificationsTest;
import com.pelreno.game.slot.utils.UnityPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firebase's token and pushes, and a tap on a push opening the game. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Channel ids are built from this: the plain package, or the package plus "." plus a raw
     * channel name.
     */
    private static final String PKG = "com.pelreno.game.slot";
    /**
     * The vtype of 5 is also the notification id that push(slot) looks up.
     */
    private static final String MSG = "{\"aps\":{\"alert\":\"Spin!\"},\"title\":\"Bonus\",\"vtype\":5}";
    /**
     * A process-wide singleton, so each read of a message on it changes what the next read
     * returns.
     */
    private final UnityPlugin plugin = UnityPlugin.instance();
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // setupService creates the service and runs its onCreate before any message arrives.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Firebase delivers data "slot" = slot; returns notification 5 as posted. */
    private Notification push(String slot) {
        return push(slot, 5);
    }

    /** Firebase delivers data "slot" = slot; returns notification vtype as posted. */
    private Notification push(String slot, int vtype) {
        Bundle data = new Bundle();
        data.putString("slot", slot);
        service.onMessageReceived(new RemoteMessage(data));
        // getNotification gives null when nothing was posted under that id, which
        // nothingIsShownWithoutApsOrTitle relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(vtype);
    }

    @Test
    public void pushIsShownAtOnceAndItsTapGivesTheGameTheMessageOnce() {
        Notification n = push(MSG);
        assertEquals("Bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PKG, n.getChannelId());

        NotificationsTest.tap(n);
        assertEquals(MSG, plugin.getGcmMsg());
        // The first read consumes the message, so a second read straight after gives an empty
        // string.
        assertEquals("", plugin.getGcmMsg());

        // A later push of another vtype leaves the older one's message to it.
        assertNotNull(push(MSG.replace("5}", "6}"), 6));
        // The message was consumed above, yet tapping n again delivers it anew, so each tap
        // carries the message in its own intent.
        NotificationsTest.tap(n);
        assertEquals(MSG, plugin.getGcmMsg());
    }

    @Test
    public void tapReachesTheRunningGameThroughOnNewIntent() {
        // setup runs the activity to resumed before newIntent hands it the tap, so the message
        // arrives through onNewIntent and not onCreate.
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup()
                .newIntent(shadowOf(push(MSG).contentIntent).getSavedIntent());
        assertEquals(MSG, plugin.getGcmMsg());
    }

    @Test
    public void imagesGoThroughMyWorkerOntoThePushChannelNamedRaw() throws Exception {
        String url = NotificationsTest.png();
        // Replacing "5}" appends bg, bigbg and pushChannel after the vtype, so the JSON ends in
        // "\"vtype\":5,\"bg\":...,\"pushChannel\":\"promo\"}".
        String msg = MSG.replace("5}", "5,\"bg\":\"" + url + "\",\"bigbg\":\"" + url + "\",\"pushChannel\":\"promo\"}");
        Notification n = push(msg);
        // The channel id is the package plus "." plus the raw pushChannel value, and that raw
        // value is also the channel's shown name.
        assertEquals(PKG + ".promo", n.getChannelId());
        assertEquals("promo", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(PKG + ".promo").getName().toString());
        assertEquals(R.layout.notice_view, n.contentView.getLayoutId());
        assertEquals(R.layout.notice_view_big, n.bigContentView.getLayoutId());
        // A later push of another vtype leaves the older one's message to it.
        assertNotNull(push(msg.replace("5,", "6,"), 6));
        NotificationsTest.tap(n);
        assertEquals(msg, plugin.getGcmMsg());
    }

    @Test
    public void nothingIsShownWithoutApsOrTitle() {
        // One payload lacks aps and the other lacks title, and neither may post anything under id
        // 5.
        assertNull(push("{\"title\":\"Bonus\",\"vtype\":5}"));
        assertNull(push("{\"aps\":{\"alert\":\"Spin!\"},\"vtype\":5}"));
    }

    @Test
    public void newTokenReachesUnityAndAnEmptyOneLeavesIt() {
        // The game's activity is set up first, as it would be while Unity runs.
        Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        service.onNewToken("t1");
        // An empty token must not replace "t1".
        service.onNewToken("");
        assertEquals("t1", plugin.GetFcmToken());
    }
}
