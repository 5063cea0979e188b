// Stand-in for the Unity engine's UnityPlayerActivity: an Activity that becomes
// UnityPlayer.currentActivity when created. Unity's player view is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
