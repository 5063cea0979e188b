/*
 * Headless fragment that asks for a single runtime permission and reports the outcome to the Unity
 * object PlatformInteraction; requestPermission in PermissionsUtils adds it with the name under
 * PermissionKey, and the result callback removes it again.
 */
package com.pelreno.game.slot.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
    /** 动态权限请求码 */
    public static final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    public void onStart() {
        super.onStart();
        Bundle retBundle = getArguments();
        String permissionKey = retBundle.getString("PermissionKey");
		// Runs on every onStart, so removal after the result keeps the request from repeating when
		// the activity restarts.
		requestPermissions(new String[]{permissionKey}, PERMISSIONS_REQUEST_CODE);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE){
            return;
        }

        // An empty result, as after an interrupted request, is reported as OnGranter with an empty
        // string.
        if(permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0){
            UnityPlayer.UnitySendMessage("PlatformInteraction", "OnGranter", "");
        }
        else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            UnityPlayer.UnitySendMessage("PlatformInteraction", "OnGranter", permissions[0]);
            CommonTools.logDebug("UnityPlugin", "OnGranter:" + permissions[0]);
        } 
        else {
			// 判断用户是否选择了不再提示授权
			boolean showRequest = shouldShowRequestPermissionRationale(permissions[0]);
			// Rationale still offered after a denial gives OnDenied; none gives OnDeniedNeverAsk,
			// which also covers a device-policy block.
			if (showRequest) {
                UnityPlayer.UnitySendMessage("PlatformInteraction", "OnDenied", permissions[0]);
                CommonTools.logDebug("UnityPlugin", "OnDenied:" + permissions[0]);
            } else {
                UnityPlayer.UnitySendMessage("PlatformInteraction", "OnDeniedNeverAsk", permissions[0]);
                CommonTools.logDebug("UnityPlugin", "OnDeniedNeverAsk:" + permissions[0]);
            }
        }

        //remove fragment
        FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        // Removal goes through the current Unity activity's manager, the same one
        // requestPermission added it to.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
