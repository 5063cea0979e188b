/*
 * Runs the interactive Google sign-in for GoogleSigninUtils: onCreate launches the shared client's
 * sign-in intent, and onActivityResult closes this activity and reports the account ID and ID
 * token. On failure it reports two empty strings through googleLoginCallback. If the shared client
 * was never created, the activity closes at once without reporting anything.
 */
package com.pelreno.game.slot.googlelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.pelreno.game.slot.utils.CommonTools;

public class GoogleSigninActivity extends Activity {

  private static final String TAG = "UnityPlugin";
  private static final int RC_SIGN_IN = 9001;

  //google signin
  private GoogleSignInClient mGoogleSignInClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      signIn();
    } catch (Exception e) {
      finish();
    }
  }

  private void GetAccount(GoogleSignInAccount account) {
    // A null account reports nothing to Unity.
    if (account != null) {
      String id = account.getId();
      String token = account.getIdToken();
      CommonTools.logDebug(TAG, "GetAccount:" + id);
      GoogleSigninUtils.Instance().googleLoginCallback(id, token);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RC_SIGN_IN) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleSignInResult(task);
    }
  }

  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    // finish only schedules the close, so the result below is still read and reported.
    finish();
    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      GetAccount(account);
    } catch (ApiException e) {
      CommonTools.logDebug(TAG, "signInResult:failed code=" + e.getStatusCode());
      GoogleSigninUtils.Instance().googleLoginCallback("", "");
    }
  }

  private void signIn() {
    if(GoogleSigninUtils.Instance().mGoogleSignInClient == null){
      finish();
      return;
    }
    Intent signInIntent = GoogleSigninUtils.Instance().mGoogleSignInClient.getSignInIntent();
    startActivityForResult(signInIntent, RC_SIGN_IN);
  }
}
