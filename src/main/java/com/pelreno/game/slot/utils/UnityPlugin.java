/*
 * Exposes Android platform features to Unity through a singleton whose public methods the game
 * side calls by name. Most methods act on UnityPlayer.currentActivity, so a Unity activity must be
 * current when they run. Notification channel IDs are always built as the package name, a dot and
 * the caller's short name, which lets CreateChannel, CreateChannel2, IsChannelOpen and SetChannel
 * agree on IDs. Local notifications are scheduled through AlarmManager to NotificationReceiver and
 * are matched for cancelling by viewType. Results go back to Unity as return values or, for the
 * date picker, through UnitySendMessage.
 */
package com.pelreno.game.slot.utils;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.pelreno.game.slot.aes.AESUtilNew;
import com.unity3d.player.UnityPlayer;

import applink.AppLinkIntentParser;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityPlugin {
    private static final String TAG = "UnityPlugin";
    public static final String UnityGameobjectName = "PlatformInteraction";
    private static UnityPlugin _instance;

    /**
     * Builds the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static UnityPlugin instance() {
        if (_instance == null) {
            _instance = new UnityPlugin();
        }
        return _instance;
    }

    public void CopyToClipboard(final String text) {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Posts the clipboard write to the UI thread, so this method returns before the
                // clip is set and the surrounding try only covers posting the task.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm == null) {
                            return;
                        }
                        // Uses the copied text as both the clip label and its content.
                        ClipData myClip = ClipData.newPlainText(text, text);
                        cm.setPrimaryClip(myClip);
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Only writes each existing channel's id, name and importance to the debug log and returns
     * nothing, so it is useful only while debugging is on.
     */
    public void GetChannes(){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                if(channels==null || channels.size()==0){
                    return;
                }
                for(NotificationChannel channel : channels){
                    CommonTools.logDebug(TAG,"id:" + channel.getId() + ",name:"+channel.getName().toString()+",importance:"+channel.getImportance());
                }

            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    public boolean IsChannelOpen(String channelName){
        // Defaults to open. The result becomes false only when the channel exists on API 26+ and
        // its importance is IMPORTANCE_NONE. An empty name, an older OS, an unknown channel or an
        // exception all return true.
        boolean result = true;
        try{
            if(TextUtils.isEmpty(channelName)){
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same ID scheme as CreateChannel; for example, a name "daily" looks up
                // "<packageName>.daily".
                String channelId = UnityPlayer.currentActivity.getPackageName() + "." + channelName;
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if(channel!=null) {
                    String id = channel.getId();
                    String name = channel.getName().toString();
                    int importance = channel.getImportance();
                    if(importance==NotificationManager.IMPORTANCE_NONE){
                        result = false;
                    }
                    CommonTools.logDebug(TAG, "id:" + id + ",name:"+name+",importance:"+importance);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public void CreateChannel(String[] channelNames){
        try{
            if(channelNames==null ||channelNames.length==0 ){
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> channels = new ArrayList<>();
                NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                String packPreFix = UnityPlayer.currentActivity.getPackageName();
                Resources res = UnityPlayer.currentActivity.getResources();
                // Empty names are skipped. Channels that already exist are left unchanged, and all
                // new channels are registered in a single batch after the loop.
                for(int i=0;i<channelNames.length;i++){
                    String name = channelNames[i];
                    if(TextUtils.isEmpty(name)){
                        continue;
                    }
                    // The ID keeps the caller's original case. "Daily" gives the ID
                    // "<packageName>.Daily", while the label lookup below uses the string resource
                    // named "daily".
                    String channelId = packPreFix + "."+name;
                    int resId = res.getIdentifier(name.toLowerCase(), "string", packPreFix);
                    // without a string resource the raw name is used as the channel name
                    String nm = resId != 0 ? UnityPlayer.currentActivity.getString(resId) : null;
                    if(!TextUtils.isEmpty(nm)){
                       // Only the display name is replaced; channelId has already been built from
                       // the raw name.
                       name = nm;
                    }
                    if(notificationManager.getNotificationChannel(channelId)==null) {
                        // Every channel is created with IMPORTANCE_DEFAULT, and the user can
                        // change that later.
                        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                        channels.add(channel);
                    }

                }

                if(channels.size()>0){
                    notificationManager.createNotificationChannels(channels);
                }

            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Expects a JSON array of objects such as {"id":"daily","name":"Daily rewards"}. A missing id
     * or name becomes "", so an entry with no id yields the ID "<packageName>.".
     */
    public void CreateChannel2(String jsonBody){
        try{
            if(TextUtils.isEmpty(jsonBody)){
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JSONArray arr = new JSONArray(jsonBody);
                List<NotificationChannel> channels = new ArrayList<>();
                NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                for(int i=0;i<arr.length();i++){
                    // optJSONObject returns null for an entry that is not an object; the resulting
                    // exception is caught below, and no channels from this call get created.
                    JSONObject obj = arr.optJSONObject(i);
                    String channelId = obj.optString("id","");
                    String channelName = obj.optString("name","");
                    String preFix = UnityPlayer.currentActivity.getPackageName();
                    String id = preFix + "."+channelId;
                    if(notificationManager.getNotificationChannel(id)==null) {
                        NotificationChannel channel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channels.add(channel);
                    }

                }

                if(channels.size()>0){
                    notificationManager.createNotificationChannels(channels);
                }

            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public boolean GetP() {
        return CommonUtils.isPC(UnityPlayer.currentActivity);
    }

    /**
     * Returns true when either CommonUtils.mu or CommonUtils.mu2 returns true; mu2 is skipped when
     * mu already returns true.
     */
    public boolean GetMu() {
        return CommonUtils.mu(UnityPlayer.currentActivity) ||
                CommonUtils.mu2(UnityPlayer.currentActivity);
    }

    public boolean GetKB() {
        return CommonUtils.hasKeyboard(UnityPlayer.currentActivity);
    }

    public boolean GetEm() {
        return CommonUtils.isX();
    }

    public void FinishUnityActivity() {
        UnityPlayer.currentActivity.finish();
    }

    /**
     * Formats in the device's default locale with the given currency. For example, "EUR" and 1.5
     * give "€1.50" on a US-English device. An unknown or null code throws inside the try, and the
     * method returns "".
     */
    public String GetCurrencyPrice(String iso4217code,double val){
       try{
           Currency currency = Currency.getInstance(iso4217code);
           NumberFormat dollarFormat = NumberFormat.getCurrencyInstance();
           dollarFormat.setCurrency(currency);
           return dollarFormat.format(val);
       }catch (Exception ex){
           ex.printStackTrace();
       }
       return "";
    }


    public void StartApp(String packageName){
        // Returns null when the package is not installed or has no launcher activity, and then
        // nothing is started.
        Intent intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent!=null){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public void SendSMSTo(String msg)
    {
        // The "smsto:" URI has no recipient, so the user picks one in the messaging app. No
        // exception handling wraps startActivity.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(
                Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", msg);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public boolean IsInstalledApk(String packageName){
        return CommonTools.isApkAvailable(UnityPlayer.currentActivity,packageName);
    }

    public void SetNotifiaction(){
        try{
            Intent intent = null;
            // On API 26+ this opens the app's own notification settings. Older versions have no
            // such screen, so it opens the app details page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", UnityPlayer.currentActivity.getPackageName());
                UnityPlayer.currentActivity.startActivity(intent);
            } else {
                intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
                UnityPlayer.currentActivity.startActivity(intent);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void SetChannel(String channelId){
        try{
            if(TextUtils.isEmpty(channelId)){
                return;
            }
            // Nothing happens below API 26, where per-channel settings do not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String packPreFix = UnityPlayer.currentActivity.getPackageName();
                // Prefixes the short name the same way the create methods do, so callers pass the
                // same name they used at creation.
                String cid = packPreFix+"."+channelId;
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packPreFix);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, cid);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public boolean IsPermissionGranter(String perms){
        // Above API 28 this reports every permission as granted without asking PermissionsUtils.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            return true;
        }
        return PermissionsUtils.isPermissionGranter(perms);
    }

    public boolean IsNotificationsEnabled(){

        // Defaults to true, and stays true below API 24 or when the query throws.
        boolean result=true;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                result = notificationManager.areNotificationsEnabled();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        CommonTools.logDebug(TAG,"areNotificationsEnabled:"+result);
        return result;
    }

    public void RequestPermission(String perms){
        PermissionsUtils.requestPermission(perms);
    }

    public void GotoAppDetailsSetting(){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }


    public String GetClipboradData(){
        // Above API 28 this always returns "" without touching the clipboard.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            return "";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    if (!cm.hasPrimaryClip()) {
                        return "";
                    }
                    ClipData clipData = cm.getPrimaryClip();
                    if (clipData == null || clipData.getItemCount() == 0) {
                        return "";
                    }

                    // Reads only the first item and only when the clip declares plain text. Any
                    // other clip gives "".
                    if(clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        CharSequence text = clipData.getItemAt(0).getText();
                        if(text!=null) {
                            CommonTools.logDebug(TAG, "Clipboard:" + text.toString());
                            return text.toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public long GetSDCardAvailableSize(){
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            // Above API 28 this returns a fixed 1024*1024*1024 = 1073741824 bytes instead of
            // measuring storage.
            return 1024*1024*1024;
        }
        long SDCardSize = 0;
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = sf.getBlockSizeLong();
            long availCount = sf.getAvailableBlocksLong();
            // Free bytes equal available blocks times block size; for example, 1000 blocks of 4096
            // bytes give 4096000. API 18+ uses the long getters, and older versions fall back to
            // the int getters.
            SDCardSize = availCount * blockSize;
        }else{
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            SDCardSize = availCount * blockSize;
        }
        return SDCardSize;
    }

    public void SelectPhoto(String type, String path, String scriptObj){
        // Passes all three strings to the SelectPhoto activity as extras named "type", "path" and
        // "scriptObj".
        Intent intent = new Intent(UnityPlayer.currentActivity, SelectPhoto.class);
        intent.putExtra("type",type);
        intent.putExtra("path", path);
        intent.putExtra("scriptObj",scriptObj);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Writes the same static flag as UUIDPlugin.setDebug.
     */
    public void setDebug(boolean isDebug) {
        CommonTools.isDebug = isDebug;
    }

    public void ShareTo(String subject, String message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("text/plain");
        // Wraps the send in a chooser titled "share", so the user always picks the target app.
        Intent share = Intent.createChooser(shareIntent, "share");
        UnityPlayer.currentActivity.startActivity(share);
    }

    public void sendEmail(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The whole recipient URI comes from the caller, so to must already be a full URI such as
        // a mailto: address.
        intent.setData(Uri.parse(to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void OpenMarket(String packageName){
        try{
            Intent hintent = new Intent(Intent.ACTION_VIEW);
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            hintent.setData(Uri.parse(url));
            // First tries to pin the Play Store app to the intent.
            hintent.setPackage("com.android.vending");
            // When no activity can handle the pinned intent, a new intent with no package is
            // built, so any app that opens https URLs can show the page. Any exception is
            // swallowed without logging.
            if (hintent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) == null) {
                hintent = new Intent(Intent.ACTION_VIEW);
                url = "https://play.google.com/store/apps/details?id=" + packageName;
                hintent.setData(Uri.parse(url));
            }
            UnityPlayer.currentActivity.startActivity(hintent);
        }catch (Exception ex){

        }

    }

    public String GetDefaultLanguage()
    {
        Locale locale = Locale.getDefault();
        if (locale != null)
        {
            // Joins language and country with a dash; for example, en_US gives "en-US", and a
            // locale with no country gives "en-".
            return locale.getLanguage() + "-" + locale.getCountry();
        }

        return "";
    }

    public void ShowDatePicker(final String callObjName, String _year,String _month,String _day){
            int year = Integer.parseInt(_year);
            // The caller passes a 1-based month, and DatePickerDialog needs a 0-based one. A month
            // of "3" becomes index 2. Non-numeric input throws NumberFormatException out of this
            // method.
            int month = Integer.parseInt(_month)-1;
            int day = Integer.parseInt(_day);
            // Style 0 keeps the default dialog theme below API 14.
            int style = 0;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                style = android.R.style.Theme_DeviceDefault_Light_Dialog;
            }

        DatePickerDialog dialog = new DatePickerDialog(UnityPlayer.currentActivity, style, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Turns the month back into a 1-based number with no zero padding; for
                    // example, month index 2 and day 5 give "<year>-3-5". The text goes to the
                    // OnDateSet method of the named Unity object.
                    String sday = year+"-"+(month+1)+"-"+dayOfMonth;
                    UnityPlayer.UnitySendMessage(callObjName,"OnDateSet",sday);
                }
            }, year, month, day);
        dialog.show();
    }

    public String getTi() {
        return CommonUtils.getTi(UnityPlayer.currentActivity);
    }

    public void gotoFbFansPage(final String fans){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String fanpage = "fb://page/"+fans;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(fanpage));
                        UnityPlayer.currentActivity.startActivity(intent);
                    }catch (Exception ex){
                        try{
                            String fanpage = "https://www.facebook.com/"+fans;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(fanpage));
                            UnityPlayer.currentActivity.startActivity(intent);
                        }catch (Exception ex2){
                            ex2.printStackTrace();
                            // When both launches fail, it returns before the finish step, so the
                            // current activity stays open.
                            return;
                        }
                    }
                    try{
                        CommonTools.logDebug("UnityPlugin","gotoFbFansPage");
                        // Finishes the current Unity activity only after one of the two launches
                        // succeeded.
                        UnityPlayer.currentActivity.finish();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
            });

    }

    public String GetFcmToken() {
        // Reads "MessagingToken" from the private "FirebaseMessaging" preferences file, and
        // returns "" when nothing has been stored there.
        SharedPreferences msp= UnityPlayer.currentActivity.getSharedPreferences("FirebaseMessaging", Context.MODE_PRIVATE);
        return msp.getString("MessagingToken","");
    }

    public void sendPushNotifaction(String msg){
        try{
            CommonTools.logDebug("UnityPlugin","sendPushNotifaction: "+msg);
            // Expects a JSON object with time in epoch seconds, title, content, picUrlSmall,
            // picUrlBig, viewType and action. Missing numbers become 0 and missing strings become
            // "".
            JSONObject json=new JSONObject(msg);
            long time = json.optLong("time");
            String title = json.optString("title");
            String content = json.optString("content");
            String picUrlSmall = json.optString("picUrlSmall");
            String picUrlBig = json.optString("picUrlBig");
            int vtype = json.optInt("viewType");
            String action = json.optString("action");
            Random random = new Random();
            int id = random.nextInt();

            AlarmManager managerNow = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            // Turns seconds into the milliseconds that RTC_WAKEUP expects; for example, a time of
            // 1000 becomes 1000000 ms.
            time = time*1000;
            Intent receiverNow = new Intent(UnityPlayer.currentActivity, NotificationReceiver.class);
            receiverNow.putExtra("title", title);
            receiverNow.putExtra("content", content);
            receiverNow.putExtra("picUrlSmall",picUrlSmall);
            receiverNow.putExtra("picUrlBig",picUrlBig);
            receiverNow.putExtra("vtype",vtype);
            receiverNow.putExtra("action",action);
            // Sets the action to the viewType text and uses viewType as the request code. Two
            // schedules with the same viewType share one PendingIntent, so the later one updates
            // its extras and replaces the earlier alarm.
            receiverNow.setAction(""+vtype);
            PendingIntent pendingIntentNow= null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // API 23+ adds FLAG_IMMUTABLE to FLAG_UPDATE_CURRENT.
                pendingIntentNow = PendingIntent.getBroadcast(UnityPlayer.currentActivity,vtype, receiverNow, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            } else{
                pendingIntentNow = PendingIntent.getBroadcast(UnityPlayer.currentActivity,vtype, receiverNow, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // API 31+ uses the inexact setAndAllowWhileIdle; API 23 to 30 use an exact
            // idle-allowed alarm. KitKat through API 22 use setExact, and older versions use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                managerNow.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntentNow);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                managerNow.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntentNow);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                managerNow.setExact(
                        AlarmManager.RTC_WAKEUP,
                        time,
                        pendingIntentNow);
            } else {
                managerNow.set(AlarmManager.RTC_WAKEUP, time, pendingIntentNow);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void cancelPushNotifaction(int id){
        try{
            CommonTools.logDebug("UnityPlugin","cancelPushNotifaction: "+id);
            AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            Intent receiverNow = new Intent(UnityPlayer.currentActivity, NotificationReceiver.class);
            // Rebuilds the same action and request code that sendPushNotifaction derives from
            // viewType, so id must be that viewType for the PendingIntent to match the scheduled
            // alarm.
            receiverNow.setAction(""+id);
            PendingIntent  pendingIntentNow=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                pendingIntentNow = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, receiverNow, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            } else
            {
                pendingIntentNow = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, receiverNow, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            manager.cancel(pendingIntentNow);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public int getSdkInt(){
        return Build.VERSION.SDK_INT;
    }

    public String getGcmMsg(){
        // Reads the "gcm" extra from the launch intent and then blanks it, so only the first call
        // after launch returns the message and later calls return "".
        String msg = UnityPlayer.currentActivity.getIntent().getStringExtra("gcm");
        UnityPlayer.currentActivity.getIntent().putExtra("gcm","");
        CommonTools.logDebug("UnityPlugin","getGcmMsg: "+msg);
        if(!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return "";
    }



    public String getPushNotifactionMsg(){
        // Consumes the extra the same way as getGcmMsg but returns the raw value, which is null
        // when the extra was never set.
        String msg = UnityPlayer.currentActivity.getIntent().getStringExtra("PushNotifactionMsg");
        UnityPlayer.currentActivity.getIntent().putExtra("PushNotifactionMsg","");
        CommonTools.logDebug("UnityPlugin","getPushNotifactionMsg: "+msg);
        return msg;
    }

    public void logPurchaseData(final String productID,final String amount,final String currencyCode) {
        // Only writes the amount and currency code to the debug log.
        CommonTools.logDebug("UnityPlugin","logPurchaseData:　"+amount+"-"+currencyCode);
    }

    public String getApplinkData() {
        Intent intent= UnityPlayer.currentActivity.getIntent();
        // Parses the launch intent each time without clearing it, so repeated calls return the
        // same URL. Without a link the result is "".
        Uri targetUrl= AppLinkIntentParser.parseIntent(intent);
        if(targetUrl!=null){
            String msg = targetUrl.toString();
            CommonTools.logDebug("UnityPlugin","getAppLinks: "+msg);
            if(!TextUtils.isEmpty(msg)) {
                return msg;
            }
        }
        return "";
    }

    public String encrypt(String str) {
        String encrypt = "";
        try {
             // A failing encryption is logged and returns "", so callers see an empty string
             // instead of an exception.
             encrypt = AESUtilNew.encrypt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }

    public String decrypt(String str) {
        String decrypt = "";
        try {
            // A failing decryption is logged and returns "", in the same way as encrypt.
            decrypt = AESUtilNew.decrypt(str);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return decrypt;
    }

}
