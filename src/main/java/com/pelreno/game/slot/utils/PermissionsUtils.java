/*
 * Permission checks against UnityPlayer.currentActivity. hasPermission only reads the grant state;
 * isPermissionGranter also acts on a missing grant, either sending OnRationale to
 * PlatformInteraction or starting a request through PermissionFragment, whose answer arrives later
 * as a Unity message.
 */
package com.pelreno.game.slot.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/** 动态权限检查/请求 */
public class PermissionsUtils {

	//权限是否已经包含
	public static boolean hasPermission(String permission) {
		
		// An empty name counts as granted, as does any permission below API 23, where grants are
		// made at install.
		if(TextUtils.isEmpty(permission)){
			return true;
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			boolean isGranter = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED;
			return isGranter;
		}
	}
	
	//权限是否被授权 a:一定授权，一定拒绝，不需要提示 b:提示授权 代码段，拒绝再次提示
	public static boolean isPermissionGranter(String permission) {
		
		if(TextUtils.isEmpty(permission)){
			return true;
		}
		
		// 是否有权限请求 提示框
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{
			return true;
		}
		else if(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) 
		== PackageManager.PERMISSION_GRANTED) 
		{
			
		}
		else 
		{
			// Returning false means an answer is pending; after OnRationale nothing is requested
			// here, and a later requestPermission call brings up the system dialog.
			if(ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission))
			{
				UnityPlayer.UnitySendMessage("PlatformInteraction", "OnRationale", permission);
				CommonTools.logDebug("UnityPlugin", "OnRationale:" + permission);
			}
			else
			{
				requestPermission(permission);
			}
			
			return false;
		}

		return true;
	}

	/** 请求权限 */
	public static void requestPermission(String permission) {

		if(TextUtils.isEmpty(permission)){
			// Answered at once, mirroring PermissionFragment's reply to an empty result.
			UnityPlayer.UnitySendMessage("PlatformInteraction", "OnGranter", "");
			return;
		}

		FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
		Fragment mFragment = new PermissionFragment();

		Bundle mBundle = new Bundle();
		mBundle.putString("PermissionKey", permission);
		mFragment.setArguments(mBundle);

		FragmentTransaction transaction = fm.beginTransaction();
		// Container id 0 adds the fragment without a view; it exists only for its request and
		// result callbacks.
		transaction.add(0, mFragment);
		transaction.commit();
	}
}
