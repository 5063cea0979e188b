/*
 * Copies a non-empty "gcm" extra from each new intent onto the current Unity activity's stored
 * intent, because onNewIntent alone leaves getIntent unchanged for later readers.
 */
package com.pelreno.game.slot.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String fcmStr = intent.getStringExtra("gcm");
		CommonTools.logDebug("Unity", "onNewIntent: " + fcmStr);
		if(!TextUtils.isEmpty(fcmStr)){
			Intent currentIntent = UnityPlayer.currentActivity.getIntent();
			currentIntent.putExtra("gcm", fcmStr);	
		}
	}
}
