/*
 * Gives Unity code one Java entry point for device identifiers, key-value storage and Google
 * sign-in. Each method hands its work to a helper class and passes UnityPlayer.currentActivity as
 * the context, so calls need a current Unity activity.
 */
package com.pelreno.game.slot.utils;

import android.provider.Settings;
import android.text.TextUtils;

import com.pelreno.game.slot.aes.AccountsSaveUtil;
import com.pelreno.game.slot.aes.UUIDUtilsNew;
import com.pelreno.game.slot.googlelogin.GoogleSigninUtils;
import com.unity3d.player.UnityPlayer;

public class UUIDPlugin {
    /**
     * Created on the first Instance() call and returned on every later call.
     */
    private static UUIDPlugin _instance;

    public static UUIDPlugin Instance() {
        if (_instance == null) {
            _instance = new UUIDPlugin();
        }
        return _instance;
    }

    /**
     * Sets the same static CommonTools.isDebug flag that UnityPlugin.setDebug sets, so whichever
     * of the two runs last decides the logging state.
     */
    public void setDebug(boolean isDebug) {
        CommonTools.isDebug = isDebug;
    }

    public String GetUUID() {
        return UUIDUtilsNew.getUUID(UnityPlayer.currentActivity);
    }

    /**
     * The helper takes its arguments as (context, data, key), which is the reverse of this
     * method's (key, data) order.
     */
    public void SaveData(String key, String data) {
        AccountsSaveUtil.saveSharedPreferences(UnityPlayer.currentActivity, data, key);
    }

    /**
     * Reads back the value stored under the same key by SaveData.
     */
    public String ReadData(String key) {
        String data = AccountsSaveUtil.getSharedPreferences(UnityPlayer.currentActivity, key);
        return data;
    }

    public void DeleteData(String key) {
        AccountsSaveUtil.deleteSharedPreferences(UnityPlayer.currentActivity, key);
    }

    public String GetAndroidId() {
        // Returns the Settings.Secure ANDROID_ID string as the platform reports it.
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Login is skipped when gameObject or clientId is null or empty. callbackMethodName is passed
     * through unchecked.
     */
    public void GoogleLogin(String gameObject, String callbackMethodName,String clientId){
        if(TextUtils.isEmpty(gameObject)||TextUtils.isEmpty(clientId)){
            return;
        }
        GoogleSigninUtils.Instance().loginGoogle(gameObject,callbackMethodName,clientId);
    }

    public void GoogleSignOut(){
        GoogleSigninUtils.Instance().signOut();
    }
}
