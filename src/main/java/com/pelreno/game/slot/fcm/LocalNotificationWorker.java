/*
 * Shows a local notification in the background from work input. doWork copies the title, text, two
 * image URLs, raw message, id and text flag into fields; loadBitmap downloads whichever images are
 * given; sendNotification picks a layout by which images decoded. The fields are the only state
 * passed between these steps, so doWork must fill them before loadBitmap runs. The notification id
 * comes from vtype, so a later job with the same value replaces the earlier notification.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelreno.game.slot.utils.CommonTools;

import java.io.InputStream;
import java.net.URL;

public class LocalNotificationWorker extends Worker {

    /**
     * Filled from the input data in doWork and read by loadBitmap and sendNotification; they hold
     * values for a single run of this worker.
     */
    private String title, content, picUrl, bigPicUrl, msg;
    private Context mContext;

    /**
     * vtype is both the notification id and the pending intent's request code; showtext 1 puts the
     * title and text on the custom layouts, and any other value leaves those layouts image-only.
     */
    private int vtype, showtext;

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    private void loadBitmap() {
        // Slot 0 holds the image from picUrl, slot 1 the one from bigPicUrl; a null slot means no
        // URL, a failed download or an undecodable image.
        Bitmap[] bitmaps = new Bitmap[2];
        //加载网络图片
        try {
            if (!TextUtils.isEmpty(picUrl)) {
                // Both downloads share one try, so an error on the first skips the second; the
                // notification is still sent with whatever loaded.
                try (InputStream in = new URL(picUrl).openStream()) {
                    bitmaps[0] = BitmapFactory.decodeStream(in);
                }
            }
            if (!TextUtils.isEmpty(bigPicUrl)) {
                try (InputStream in = new URL(bigPicUrl).openStream()) {
                    bitmaps[1] = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendNotification(title, content, bitmaps, msg, vtype);
    }

    private void sendNotification(String title, String content, Bitmap[] bitmaps, String bundle, int viewid) {
        Resources res = mContext.getResources();
        // Resources are looked up by name at run time, and a name that is not found yields 0.
        int logoId = res.getIdentifier("notifiaction_logo", "drawable", mContext.getPackageName());
        int resId = res.getIdentifier("app_icon", "drawable", mContext.getPackageName());
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        CommonTools.logDebug("UnityPlugin", "getPackageName(): " + mContext.getPackageName());
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(mContext.getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        // The request code is the notification id, so each notification keeps its own bundle,
        // under the key that NotificationReceiver uses and getPushNotifactionMsg reads.
        intent.setData(Uri.parse("fcm-slotlovin:"));
        intent.putExtra("PushNotifactionMsg", bundle);
        PendingIntent piIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piIntent = PendingIntent.getActivity(mContext, viewid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            piIntent = PendingIntent.getActivity(mContext, viewid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The channel id is the package name; on Android O and later the channel is created below,
        // before notify.
        String channelid = mContext.getPackageName();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelid)
                .setContentTitle(title)
                .setContentText(content)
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
        // 根据已加载的图片选择通知样式
        try {
            // Style by loaded images: only the second gives a big picture, only the first gives a
            // custom collapsed view, both give custom collapsed, heads-up and expanded views, and
            // none gives big text.
            if (bitmaps != null && (bitmaps[0] != null || bitmaps[1] != null)) {
                if (bitmaps[0] == null && bitmaps[1] != null) {
                    // With only the large image, an empty title or text abandons the notification
                    // entirely.
                    if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                        return;
                    }
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmaps[1]);
                    bigPictureStyle.setBigContentTitle(title);
                    bigPictureStyle.setSummaryText(content);
                    mBuilder.setStyle(bigPictureStyle);
                } else if (bitmaps[0] != null && bitmaps[1] == null) {
                    RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), res.getIdentifier("notice_view", "layout", mContext.getPackageName()));
                    if (showtext == 1) {
                        remoteViews.setTextViewText(res.getIdentifier("notice_title", "id", mContext.getPackageName()), title);
                        remoteViews.setTextViewText(res.getIdentifier("notice_content", "id", mContext.getPackageName()), content);
                    }
                    remoteViews.setImageViewResource(res.getIdentifier("notice_icon", "id", mContext.getPackageName()), resId);
                    remoteViews.setImageViewBitmap(res.getIdentifier("notice_bg", "id", mContext.getPackageName()), bitmaps[0]);
                    mBuilder.setCustomContentView(remoteViews);
                } else if (bitmaps[0] != null && bitmaps[1] != null) {
                    RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), res.getIdentifier("notice_view", "layout", mContext.getPackageName()));
                    if (showtext == 1) {
                        remoteViews.setTextViewText(res.getIdentifier("notice_title", "id", mContext.getPackageName()), title);
                        remoteViews.setTextViewText(res.getIdentifier("notice_content", "id", mContext.getPackageName()), content);
                    }
                    remoteViews.setImageViewResource(res.getIdentifier("notice_icon", "id", mContext.getPackageName()), resId);
                    remoteViews.setImageViewBitmap(res.getIdentifier("notice_bg", "id", mContext.getPackageName()), bitmaps[0]);
                    // The expanded layout shows the second image and the icon but never the title
                    // or text, whatever showtext is.
                    RemoteViews bigRemoteViews = new RemoteViews(mContext.getPackageName(), res.getIdentifier("notice_view_big", "layout", mContext.getPackageName()));
                    bigRemoteViews.setImageViewResource(res.getIdentifier("notice_icon", "id", mContext.getPackageName()), resId);
                    bigRemoteViews.setImageViewBitmap(res.getIdentifier("notice_bg", "id", mContext.getPackageName()), bitmaps[1]);
                    mBuilder.setCustomContentView(remoteViews);
                    mBuilder.setCustomHeadsUpContentView(remoteViews);
                    mBuilder.setCustomBigContentView(bigRemoteViews);
                }

            } else {
                // A text-only notification needs both a title and text; otherwise nothing is
                // posted.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                    return;
                }
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(content);
                mBuilder.setStyle(bigTextStyle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the styles falls back to plain big text, under the same
            // title-and-text rule.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                return;
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(content);
            mBuilder.setStyle(bigTextStyle);
        }

        // Builds the notification and issues it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelid,
                    "Slot",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Posting with the id of an earlier notification replaces that notification.
        mNotificationManager.notify(viewid, mBuilder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        if (data != null) {
            title = data.getString("title");
            content = data.getString("content");
            picUrl = data.getString("picUrl");
            bigPicUrl = data.getString("bigPicUrl");
            msg = data.getString("bundle");
            vtype = data.getInt("vtype", 0);
            showtext = data.getInt("showtext", 0);
            CommonTools.logDebug("UnityPlugin", "onStartJob picUrl: " + picUrl);
            loadBitmap();
        }
        return Result.success();
    }
}
