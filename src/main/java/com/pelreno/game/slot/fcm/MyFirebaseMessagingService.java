/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into notifications.
 * onMessageReceived passes the string under the "slot" key to parseMsg, which reads the JSON. It
 * either posts a text notification at once or, when an image URL is present, hands all fields to a
 * WorkManager job. The raw message travels in the notification's intent so the opened activity can
 * read it, and onNewToken keeps the latest registration token in shared preferences.
 */
package com.pelreno.game.slot.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelreno.game.slot.utils.CommonTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "UnityPlugin";

    private void parseMsg(String msg) {
        if(TextUtils.isEmpty(msg)) return;
        CommonTools.logDebug(TAG,"parseMsg:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // The payload must contain an aps object holding the alert text; without it the next
            // line throws, the catch below swallows the exception, and nothing is shown.
            JSONObject jsonObjectAPS = jsonObject.optJSONObject(GcmConstants.GCM_JSON_APS);
            String alert = jsonObjectAPS.optString(GcmConstants.GCM_JSON_ALERT);
            String title = jsonObject.optString(GcmConstants.GCM_JSON_TITLE);
            int vtype = jsonObject.optInt(GcmConstants.GCM_JSON_VIEWTYPE);
            // A missing or zero vtype is replaced by the JSON object's hash code, which gives such
            // messages a varying notification id instead of all sharing 0 and replacing one
            // another.
            if(vtype == 0){
                vtype = jsonObject.hashCode();
            }
            int showtext = jsonObject.optInt("showtext");
            String picURL = jsonObject.optString("bg");
            String bigPicURL = jsonObject.optString("bigbg");
            String channel = jsonObject.optString("pushChannel");
            CommonTools.logDebug(TAG,"parseMsg------------111:" + msg + " title: " + title + " viewType: " + vtype);
            // Messages with an image URL need downloads and go to the background job; text-only
            // ones are posted directly with an empty picUrl.
            if(TextUtils.isEmpty(picURL) && TextUtils.isEmpty(bigPicURL)) {
                sendNotification(title, alert, picURL, msg, vtype, channel);
            }else{
                scheduleJob(title, alert, picURL, bigPicURL, msg, vtype, showtext, channel);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void scheduleJob(String title, String msg, String picUrl, String bigPicUrl, String bundle, int viewtype, int showtext, String channel) {
        // Keys must match what the job reads back from its input data: "content" carries the alert
        // text and "bundle" the full raw message.
        Data inputData = new Data.Builder()
                .putString("title", title)
                .putString("content", msg)
                .putString("picUrl", picUrl)
                .putString("bigPicUrl", bigPicUrl)
                .putString("bundle", bundle)
                .putInt("showtext", showtext)
                .putString("pushChannel", channel)
                .putInt("vtype", viewtype)
                .build();
        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(MyWorker.class).setInputData(inputData)
                        .build();
        // enqueue returns at once; its result future is fetched but not waited on, so the
        // notification appears whenever the job runs.
        WorkManager.getInstance(this).enqueue(work).getResult();
    }

    private void sendNotification(String title, String msg, String picUrl, String bundle, int viewid, String channel) {
        Resources res = getResources();
        int logoId = res.getIdentifier("notifiaction_logo", "drawable", getPackageName());
        int resId = res.getIdentifier("app_icon", "drawable", getPackageName());
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CommonTools.logDebug(TAG, "getPackageName(): " + getPackageName());
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("fcm-slotlovin:"));
        // The raw message travels under GCM_INTENT; with the notification id as request code and
        // FLAG_UPDATE_CURRENT, a repeated id refreshes the extra of the existing pending intent.
        intent.putExtra(GcmConstants.GCM_INTENT, bundle);
        PendingIntent piIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piIntent = PendingIntent.getActivity(this, viewid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            piIntent = PendingIntent.getActivity(this, viewid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // A named push channel gets its own Android channel; for example, channel "Bonus" gives
        // the package name plus ".Bonus".
        String channelid = getPackageName();
        if (!TextUtils.isEmpty(channel)) {
            channelid += "." + channel;
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelid)
                .setContentTitle(title)
                .setContentText(msg)
                .setLargeIcon(BitmapFactory.decodeResource(res, resId))
                .setContentIntent(piIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(logoId);
            mBuilder.setColor(0xffBD20F7);
        } else {
            mBuilder.setSmallIcon(resId);
        }
        //加载网络图片
        try {
            if (!TextUtils.isEmpty(picUrl)) {
                Bitmap bitmap;
                try (InputStream in = new URL(picUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    // Images taller than 300 pixels are shown as a big picture; shorter ones
                    // become the background of the custom collapsed layout, with title, text and
                    // icon.
                    if (bitmap.getHeight() > 300) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.setBigContentTitle(title);
                        bigPictureStyle.setSummaryText(msg);
                        mBuilder.setStyle(bigPictureStyle);
                    } else {
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), res.getIdentifier("notice_view", "layout", getPackageName()));
                        remoteViews.setTextViewText(res.getIdentifier("notice_title", "id", getPackageName()), title);
                        remoteViews.setTextViewText(res.getIdentifier("notice_content", "id", getPackageName()), msg);
                        remoteViews.setImageViewResource(res.getIdentifier("notice_icon", "id", getPackageName()), resId);
                        remoteViews.setImageViewBitmap(res.getIdentifier("notice_bg", "id", getPackageName()), bitmap);
                        mBuilder.setCustomContentView(remoteViews);
                    }
                } else {
                    // An undecodable image still posts with big text, without the title-and-text
                    // check used below.
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(msg);
                    mBuilder.setStyle(bigTextStyle);
                }
            } else {
                // Without an image URL, both a title and text must be present or nothing is
                // posted.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)) {
                    return;
                }
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(msg);
                mBuilder.setStyle(bigTextStyle);
            }
        } catch (IOException e) {
            // Only I/O errors from the download reach this fallback; other exceptions propagate to
            // parseMsg, which catches them without notifying.
            e.printStackTrace();
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)) {
                return;
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            mBuilder.setStyle(bigTextStyle);
        }

        // Builds the notification and issues it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example, channel "Bonus" looks up the string resource "bonus" for the visible
            // name; with no channel the name stays "Slot".
            String channelName = "Slot";
            if (!TextUtils.isEmpty(channel)) {
                // Channel without a matching string resource falls back to its raw name
                int channelNameId = res.getIdentifier(channel.toLowerCase(), "string", getPackageName());
                channelName = channelNameId != 0 ? getString(channelNameId) : null;
                if (TextUtils.isEmpty(channelName)) {
                    channelName = channel;
                }
            }
            NotificationChannel channelObj = new NotificationChannel(channelid, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channelObj);
        }
        // The same id replaces an earlier notification, matching the request code used for the
        // pending intent.
        mNotificationManager.notify(viewid, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CommonTools.logDebug(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            CommonTools.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getTitle() + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            CommonTools.logDebug(TAG, "Message data payload: " + remoteMessage.getData());
            String texasValue = remoteMessage.getData().get("slot");
            CommonTools.logDebug(TAG, "Message data texas: " + texasValue);
            parseMsg(texasValue);
        }
    }

    /**
     * Called when the FCM registration token is refreshed; the token is kept in shared preferences.
     */
    @Override
    public void onNewToken(String token) {
        CommonTools.logDebug(TAG, "FCM-------------Refreshed token: " + token);

        // Stored under "MessagingToken" in the "FirebaseMessaging" file; commit writes
        // synchronously, and an empty token is skipped so any earlier one stays in place.
        if(!TextUtils.isEmpty(token)) {
            getApplicationContext().getSharedPreferences("FirebaseMessaging", MODE_PRIVATE)
                    .edit().putString("MessagingToken", token).commit();
        }
    }

}
