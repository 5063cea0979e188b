/*
 * Bridges Google sign-in to Unity through one shared instance. loginGoogle stores the Unity object
 * and method to call back, builds the sign-in client once, and tries a silent sign-in. If that
 * fails, GoogleSigninActivity is started for the interactive flow. Both paths end in
 * googleLoginCallback, which sends Unity either a JSON string with "id" and "token" or an empty
 * string. The client field is public because the activity reads it.
 */
package com.pelreno.game.slot.googlelogin;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelreno.game.slot.utils.CommonTools;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSigninUtils {

  private static final String TAG = "UnityPlugin";
  private String callbackMethodName;
  private String gameObject;
  public GoogleSignInClient mGoogleSignInClient;

  /**
   * Created on the first Instance call and shared by the Unity calls and the activity.
   */
  private static GoogleSigninUtils _instance;

  public static GoogleSigninUtils Instance() {
    if (_instance == null) {
      _instance = new GoogleSigninUtils();
    }
    return _instance;
  }

  private void GetAccount(GoogleSignInAccount account) {
    if (account != null) {
      String id = account.getId();
      String token = account.getIdToken();
      CommonTools.logDebug(TAG, "GetAccount:" + id);
      googleLoginCallback(id, token);
    }
  }

  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      GetAccount(account);
    } catch (ApiException e) {
      CommonTools.logDebug(TAG, "signInResult:failed code=" + e.getStatusCode());
      // A failed silent sign-in falls through to the interactive screen.
      signIn();
    }
  }

  private void signIn() {
    Intent intent = new Intent(UnityPlayer.currentActivity, GoogleSigninActivity.class);
    UnityPlayer.currentActivity.startActivity(intent);
  }

  public void googleLoginCallback(String ID, String Token) {
    // Empty values, as the activity sends on failure, give Unity an empty string, so the receiving
    // method must treat "" as a failed login.
    if (TextUtils.isEmpty(ID) || TextUtils.isEmpty(Token)) {
      UnityPlayer.UnitySendMessage(gameObject, callbackMethodName, "");
      return;
    }
    JSONObject obj = new JSONObject();
    try {
      obj.put("id", ID);
      obj.put("token", Token);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String jsonStr = obj.toString();
    if (!TextUtils.isEmpty(jsonStr)) {
      UnityPlayer.UnitySendMessage(gameObject, callbackMethodName, jsonStr);
    }

  }

  /**
   * The client is built only on the first call, so a different clientid passed later has no
   * effect; the callback target is updated on every call.
   */
  public void loginGoogle(String gameObject, String callbackMethodName, String clientid) {
    this.callbackMethodName = callbackMethodName;
    this.gameObject = gameObject;
    //google signin
    if (mGoogleSignInClient == null) {
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(clientid)
          .build();
      mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
    }
    try {
      silentSignIn();
    } catch (Exception e) {
      CommonTools.logDebug(TAG, e.toString());
    }
  }

  public void signOut() {
    if (mGoogleSignInClient == null) {
      return;
    }
    mGoogleSignInClient.signOut()
        .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            Log.d(TAG, "signOut");
          }
        });
  }

  /**
   * Needs the client created by loginGoogle. A task that has already succeeded is handled at once.
   * Otherwise the listener handles it when it completes, on the current Unity activity.
   */
  public void silentSignIn() {
    Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
    if (task.isSuccessful()) {
      CommonTools.logDebug(TAG, "silentSignIn isSuccessful");
      GoogleSignInAccount acct = task.getResult();
      GetAccount(acct);
    } else {
      task.addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<GoogleSignInAccount>() {

        @Override
        public void onComplete(Task<GoogleSignInAccount> task) {
          CommonTools.logDebug(TAG, "silentSignIn addOnCompleteListener");
          handleSignInResult(task);
        }
      });
    }
  }
}
