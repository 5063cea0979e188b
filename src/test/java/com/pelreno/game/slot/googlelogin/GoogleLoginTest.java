/*
 * Exercises UUIDPlugin's GoogleLogin and GoogleSignOut without Play services. login polls the main
 * looper until the game starts GoogleSigninActivity, builds that activity from the relayed intent,
 * and answers the sign-in screen it starts with an intent carrying an account or a status. What
 * reaches Unity is read from Robolectric's log under UnityPlayer.TAG as "object.method|payload"
 * lines. Sign-out is read from a "signOut" entry under the UnityPlugin tag.
 */
package com.pelreno.game.slot.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelreno.game.slot.utils.CustomUnityPlayerActivity;
import com.pelreno.game.slot.utils.UUIDPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Unity's GoogleLogin and GoogleSignOut, answered as Google's sign-in screen would. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Field f = GoogleSigninUtils.class.getDeclaredField("_instance"); // the singleton keeps its client
        f.setAccessible(true);
        f.set(null, null);
        game = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
    }

    /** Logs in through UUIDPlugin and answers the sign-in screen with the given result. */
    private void login(Intent answer) throws Exception {
        UUIDPlugin.Instance().GoogleLogin("Login", "OnGoogle", "client-1");
        // There are up to 250 rounds of idle, each ending in a 20 ms sleep, which gives about five
        // seconds for the relay intent to appear.
        Intent relay = null;
        for (int i = 0; i < 250 && relay == null; i++) { // silent sign-in fails with no Play services
            idle();
            relay = shadowOf(game).getNextStartedActivity();
        }
        // setup runs GoogleSigninActivity through onResume, during which it starts the sign-in
        // screen taken on the next line.
        Activity a = Robolectric.buildActivity(GoogleSigninActivity.class, relay).setup().get();
        Intent screen = shadowOf(a).getNextStartedActivity();
        // receiveResult delivers RESULT_OK with the answer to the activity's onActivityResult, as
        // the screen closing would.
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, answer);
        // This lets the result's work run on the main looper until its message to Unity has been
        // logged.
        idle();
    }

    private static Intent account(String id, String token) {
        // The account sits under the extra key that the sign-in screen's result uses, with the
        // given id and token expected back in the JSON sent to Unity.
        return new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa(id, token, null, null, null, null, null, 0L, "o-" + id, new HashSet<>()));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling only runs what is already queued, so the sleep gives background threads time to
        // post their follow-up work.
        Thread.sleep(20);
    }

    private static List<String> sent() {
        // Keeps only the message text, in logged order, so the tests can compare exact sequences.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static boolean signedOut() {
        return ShadowLog.getLogsForTag("UnityPlugin").stream().anyMatch(l -> "signOut".equals(l.msg));
    }

    @Test
    public void signInSendsEachAccountsIdAndTokenThenSignsOut() throws Exception {
        login(account("111", "token-a"));
        login(account("222", "token-b"));
        // Two logins must give exactly two messages in order, each with its own account's id and
        // token.
        assertEquals(List.of("Login.OnGoogle|{\"id\":\"111\",\"token\":\"token-a\"}",
                "Login.OnGoogle|{\"id\":\"222\",\"token\":\"token-b\"}"), sent());

        UUIDPlugin.Instance().GoogleSignOut();
        // Sign-out completes asynchronously, so it is polled with the same 250-round limit as
        // login.
        for (int i = 0; i < 250 && !signedOut(); i++) {
            idle();
        }
        assertTrue(signedOut());
    }

    @Test
    public void cancelledSignInSendsEmpty() throws Exception {
        // A cancelled status must still answer Unity, with an empty payload after the separator.
        login(new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals(List.of("Login.OnGoogle|"), sent());
    }

    @Test
    public void emptyIdsAndSignOutBeforeLoginDoNothing() throws Exception {
        // The object name is empty here, and the client id is empty on the next call.
        UUIDPlugin.Instance().GoogleLogin("", "OnGoogle", "client-1");
        UUIDPlugin.Instance().GoogleLogin("Login", "OnGoogle", "");
        UUIDPlugin.Instance().GoogleSignOut();
        // Twenty rounds, about 400 ms, let any delayed work surface before the test asserts that
        // none happened.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(List.of(), sent());
        assertFalse(signedOut());
    }
}
