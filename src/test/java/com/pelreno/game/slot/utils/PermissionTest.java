/*
 * Runs UnityPlugin.RequestPermission for CAMERA against the game activity and plays the user's
 * answer back through Robolectric. answer idles the looper so the request starts, and grants
 * CAMERA in the shadow application when the answer is granted. It then delivers the names and
 * results arrays the system's permission screen returns, checks that the asking fragment is gone,
 * and returns the first message logged to Unity. Whether a denial becomes OnDenied or
 * OnDeniedNeverAsk follows the shadow package manager's rationale setting.
 */
package com.pelreno.game.slot.utils;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** RequestPermission: PermissionFragment asks, the user answers, PlatformInteraction hears the answer. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = android.Manifest.permission.CAMERA;
    private CustomUnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
    }

    /** Unity asks for CAMERA and the user answers; returns the message sent back. */
    private String answer(int result) {
        // Clearing the log makes index 0 below this request's own message, even on a second call
        // in one test.
        ShadowLog.reset();
        UnityPlugin.instance().RequestPermission(CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (result == PERMISSION_GRANTED) {
            // Granting in the shadow application too makes any later permission check agree with
            // the granted result.
            shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment must remove itself once it has the answer.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
    }

    @Test
    public void grantedSendsOnGranter() {
        assertEquals("PlatformInteraction.OnGranter|" + CAMERA, answer(PERMISSION_GRANTED));
    }

    @Test
    public void deniedSendsOnDeniedOrNeverAsk() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("PlatformInteraction.OnDenied|" + CAMERA, answer(PERMISSION_DENIED));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        assertEquals("PlatformInteraction.OnDeniedNeverAsk|" + CAMERA, answer(PERMISSION_DENIED));
        // above API 28 it answers true, as written
        assertTrue(UnityPlugin.instance().IsPermissionGranter(CAMERA));
    }

    @Test
    public void emptyPermissionIsGrantedAtOnce() {
        UnityPlugin.instance().RequestPermission("");
        assertEquals("PlatformInteraction.OnGranter|", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
