/*
 * Checks that the build's manifest, resources and classes fit together. Setting up
 * CustomUnityPlayerActivity must make it UnityPlayer.currentActivity, the notice_view layout must
 * resolve by name, and a channel made through UnityPlugin must appear under the package-prefixed
 * id.
 */
package com.pelreno.game.slot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build's classes, manifest and resources meet: the game's activity starts and a call is answered. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void activityStartsAndChannelIsMade() {
        CustomUnityPlayerActivity activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        assertNotEquals(0, activity.getResources().getIdentifier("notice_view", "layout", activity.getPackageName()));

        UnityPlugin.instance().CreateChannel(new String[]{"daily"});
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals("daily", nm.getNotificationChannel("com.pelreno.game.slot.daily").getName().toString());
    }
}
