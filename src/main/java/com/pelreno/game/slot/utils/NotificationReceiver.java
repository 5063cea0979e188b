/*
 * Turns a broadcast with title, content, optional small and big image file paths, a vtype and an
 * action into a notification. onReceive wraps the action in a JSON string; if any image path is
 * present the data goes to LocalNotificationWorker through WorkManager, otherwise sendNotification
 * builds and posts it at once. vtype serves as both notification id and PendingIntent request
 * code, so posts sharing a vtype replace each other.
 */
package com.pelreno.game.slot.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pelreno.game.slot.fcm.LocalNotificationWorker;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    private void scheduleJob(Context context, String title, String body, String iconName, String pictureUrl,
                             String launchUrl, int vtype){
        // Keys differ from the broadcast's: picUrlSmall travels as picUrl, picUrlBig as bigPicUrl,
        // and the JSON message as bundle.
        Data data = new Data.Builder().
                putString("title", title).
                putString("content", body).
                putString("picUrl", iconName).
                putString("bigPicUrl", pictureUrl).
                putString("bundle",  launchUrl).
                putInt("vtype", vtype).
                build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class).
                setInputData(data).
                build();
        // Each broadcast enqueues its own one-time request; nothing deduplicates repeated ones.
        WorkManager.getInstance(context).beginWith(request).enqueue();
    }

    /**
     * iconName and pictureUrl are local file paths read with BitmapFactory.decodeFile. The style
     * depends on which images decode: banner only gives BigPictureStyle, small image only a custom
     * collapsed view, both give custom collapsed, heads-up and expanded views, none gives
     * BigTextStyle. On the banner-only and no-image paths, and after a failure, an empty title or
     * body posts nothing.
     */
    private void sendNotification(Context context, String title, String body, String iconName, String pictureUrl, int vtype, String msg) {

        Resources bitmapResources = null;
        Bitmap iconImg = null;

        if (TextUtils.isEmpty(title)){
            // Falls back to the app label, so normally only an empty body can stop the post in the
            // checks below.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        String pkName = context.getPackageName();
        bitmapResources = context.getResources();
        // Drawables are resolved by name at runtime; a missing one yields id 0.
        int smallIconID =  bitmapResources.getIdentifier("notifiaction_logo", "drawable", pkName);
        int iconID =  bitmapResources.getIdentifier("app_icon", "drawable", pkName);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        // CLEAR_TASK together with NEW_TASK clears the target's existing task before the tapped
        // notification starts it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(pkName);
        intent.setAction(Intent.ACTION_VIEW);
        // The package plus this scheme select the app's own activity that handles VIEW on it; the
        // JSON message rides along as PushNotifactionMsg.
        intent.setData(Uri.parse("fcm-slotlovin:"));
        intent.putExtra("PushNotifactionMsg", msg);
        PendingIntent contentIntent = null;
        // The request code is the notification id, so each notification keeps its own msg;
        // FLAG_UPDATE_CURRENT lets a later post with the same vtype replace it. FLAG_IMMUTABLE
        // exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent=PendingIntent.getActivity(context, vtype, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent=PendingIntent.getActivity(context, vtype, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The package name doubles as channel id, matching the channel created below for API 26
        // and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, pkName);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        Bitmap icon = BitmapFactory.decodeResource(bitmapResources, iconID);
        mBuilder.setLargeIcon(icon);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // All defaults: sound, vibration and lights.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // From Lollipop the small icon is the notifiaction_logo drawable tinted with this ARGB
        // colour; earlier releases reuse app_icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(smallIconID);
            mBuilder.setColor(0xffBD20F7);
        } else {
            mBuilder.setSmallIcon(iconID);
        }
        // Set when decoding images or building views throws, so BigTextStyle can be applied
        // afterwards.
        boolean hasIntentExcep = false;
        try {
            Bitmap bannerBitmap = null;
            if(!TextUtils.isEmpty(iconName)){
                iconImg = BitmapFactory.decodeFile(iconName);
            }

            if(!TextUtils.isEmpty(pictureUrl)){
                bannerBitmap = BitmapFactory.decodeFile(pictureUrl);
            }

            if(iconImg != null || bannerBitmap != null){
                // Banner only: expanded picture with the body as summary text.
                if(iconImg == null && bannerBitmap != null){
                    if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
                        NotificationCompat.BigPictureStyle normalStyle = new NotificationCompat.BigPictureStyle();
                        normalStyle.bigPicture(bannerBitmap);
                        normalStyle.setBigContentTitle(title);
                        normalStyle.setSummaryText(body);
                        mBuilder.setStyle(normalStyle);
                    }
                    else{
                        return;
                    }
                }  
                else if(iconImg != null && bannerBitmap == null){
                        // Small image only: notice_view gets the app icon in notice_icon and the
                        // decoded image in notice_bg; no expanded form is set.
                        RemoteViews views = new RemoteViews(pkName, bitmapResources.getIdentifier("notice_view", "layout", pkName));
                        views.setImageViewResource(bitmapResources.getIdentifier("notice_icon", "id", pkName), iconID);
                        views.setImageViewBitmap(bitmapResources.getIdentifier("notice_bg", "id", pkName), iconImg);
                        mBuilder.setCustomContentView(views);
                } 
                else if(iconImg != null && bannerBitmap != null) {
                        RemoteViews views = new RemoteViews(pkName, bitmapResources.getIdentifier("notice_view", "layout", pkName));
                        views.setImageViewResource(bitmapResources.getIdentifier("notice_icon", "id", pkName), iconID);
                        views.setImageViewBitmap(bitmapResources.getIdentifier("notice_bg", "id", pkName), iconImg);

                        RemoteViews viewsAfter = new RemoteViews(pkName, bitmapResources.getIdentifier("notice_view_big", "layout", pkName));
                        viewsAfter.setImageViewResource(bitmapResources.getIdentifier("notice_icon", "id", pkName), iconID);
                        viewsAfter.setImageViewBitmap(bitmapResources.getIdentifier("notice_bg", "id", pkName), bannerBitmap);

                        mBuilder.setCustomContentView(views);
                        mBuilder.setCustomHeadsUpContentView(views);
                        mBuilder.setCustomBigContentView(viewsAfter);
                }
            }
            else{
                // Nothing decoded, whether both paths were empty or the files unreadable: plain
                // BigTextStyle.
                if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
                    NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                    textStyle.bigText(body);
                    mBuilder.setStyle(textStyle);
                }
                else{
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasIntentExcep = true;
        }

        // On failure the style becomes BigTextStyle, under the same title-and-body requirement.
        if(hasIntentExcep){
            if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(body);
                mBuilder.setStyle(bigTextStyle);
            }
            else{
                return;
            }
        }

        // Creating a channel that already exists does not reset its importance, so this can run on
        // every post.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(pkName, "Slot", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(vtype, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("content");
        String iconUrl = intent.getStringExtra("picUrlSmall");
        String pictureUrl = intent.getStringExtra("picUrlBig");
        // A missing vtype defaults to 0, so such broadcasts share notification id 0.
        int vt = intent.getIntExtra("vtype", 0);
        String act = intent.getStringExtra("action");
        CommonTools.logDebug("UnityPlugin", "NotificationReceiver: title:" + title + ",content:" + body + ",picUrlSmall:" + iconUrl + ",picUrlBig:" + pictureUrl + ",vtype:" + vt);

        try{
            // Only the action reaches the tap target, e.g. an action of x becomes {"action":"x"};
            // a null action leaves the key out.
            JSONObject data = new JSONObject();
            data.put("action", act);
            String msg = data.toString();

            if(!TextUtils.isEmpty(iconUrl) || !TextUtils.isEmpty(pictureUrl)){
                scheduleJob(context, title, body, iconUrl, pictureUrl, msg, vt);
            }
            else{
                sendNotification(context, title, body, iconUrl, pictureUrl, vt, msg);
            }
        } catch (Exception e){
            // A failure drops this notification and keeps the exception inside the receiver.
            e.printStackTrace();
        }
    }
}
