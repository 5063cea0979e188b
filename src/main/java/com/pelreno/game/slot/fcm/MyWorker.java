/*
 * Turns a WorkManager job's input data into a posted system notification. doWork copies the input
 * keys into fields, loadBitmap downloads up to two images, and sendNotification chooses a layout
 * from which images arrived, creates the channel on Android O and later, and posts the result. The
 * fields are the only link between these steps, so doWork must fill them before loadBitmap runs.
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
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

import com.pelreno.game.slot.utils.CommonTools;

import java.io.InputStream;
import java.net.URL;

public class MyWorker extends Worker {
  /**
   * Filled by doWork and read by the later steps: msg goes to the tapped activity as the "gcm"
   * extra, vtype is both the notification ID and the PendingIntent request code, and showtext
   * equal to 1 puts title and text into the custom layouts.
   */
  private Context mContext;
  private String title;
  private String content;
  private String bigPicUrl;
  private String picUrl;
  private String msg;
  private int vtype;
  private int showtext;
  private String pushChannel;
  public MyWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.mContext = context;
  }

  private void loadBitmap() {
    // Slot 0 holds the picUrl image and slot 1 the bigPicUrl image; a slot stays null when its URL
    // is empty or its download fails.
    Bitmap[] bmap = new Bitmap[2];
    // Both downloads share one try, so an exception on the first URL skips the second; the
    // notification is still sent with whatever was decoded.
    try {
      if (!TextUtils.isEmpty(this.picUrl)) {
        URL url = new URL(this.picUrl);
        try (InputStream in = url.openStream()) {
          bmap[0] = BitmapFactory.decodeStream(in);
        }
      }
      if (!TextUtils.isEmpty(this.bigPicUrl)) {
        URL url = new URL(this.bigPicUrl);
        try (InputStream in = url.openStream()) {
          bmap[1] = BitmapFactory.decodeStream(in);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    sendNotification(this.title, this.content, bmap, this.msg, this.vtype);
  }

  private void sendNotification(String contentTitle, String contentText, Bitmap[] bitmap, String value, int vtype) {
    Resources resources = this.mContext.getResources();
    String pkgName = this.mContext.getPackageName();
    int iconStatusBarId = resources.getIdentifier("notifiaction_logo", "drawable", pkgName);
    int iconId = resources.getIdentifier("app_icon", "drawable", pkgName);
    NotificationManager nm = (NotificationManager)this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    CommonTools.logDebug("UnityPlugin", "getPackageName(): " + pkgName);
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.setPackage(pkgName);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("fcm-slotlovin:"));
    intent.putExtra("gcm", value);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_IMMUTABLE exists only from API 23. With FLAG_UPDATE_CURRENT, a later notification
      // with the same vtype replaces the extras of the earlier pending intent.
      pendingIntent = PendingIntent.getActivity(this.mContext, vtype, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(this.mContext, vtype, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    // With a pushChannel of "Bonus" the ID becomes "<package>.Bonus", so each push channel gets
    // its own system channel.
    String channelID = pkgName;
    if (!TextUtils.isEmpty(this.pushChannel)) {
      channelID = pkgName + "." + this.pushChannel;
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext, channelID);
    builder.setContentTitle(contentTitle);
    builder.setContentText(contentText);
    builder.setLargeIcon(BitmapFactory.decodeResource(resources, iconId));
    builder.setContentIntent(pendingIntent);
    builder.setAutoCancel(true);
    // On Android O and later the channel importance set below decides how the notification is
    // shown, not this priority.
    builder.setPriority(Notification.PRIORITY_LOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(iconStatusBarId);
      builder.setColor(0xffBD20F7);
    } else {
      builder.setSmallIcon(iconId);
    }
    try {
      // Small image only gives the custom collapsed view; both images add the big one as a custom
      // expanded view; big image only uses the big-picture style; no image uses the big-text
      // style. The last two return without posting anything when the title or text is empty.
      if (bitmap != null && (bitmap[0] != null || bitmap[1] != null)) {
        if (bitmap[0] != null && bitmap[1] == null) {
          RemoteViews remoteview = new RemoteViews(pkgName, resources.getIdentifier("notice_view", "layout", pkgName));
          if (this.showtext == 1) {
            remoteview.setTextViewText(resources.getIdentifier("notice_title", "id", pkgName), contentTitle);
            remoteview.setTextViewText(resources.getIdentifier("notice_content", "id", pkgName), contentText);
          }
          remoteview.setImageViewResource(resources.getIdentifier("notice_icon", "id", pkgName), iconId);
          remoteview.setImageViewBitmap(resources.getIdentifier("notice_bg", "id", pkgName), bitmap[0]);
          builder.setCustomContentView(remoteview);
        } else if (bitmap[0] != null && bitmap[1] != null) {
          RemoteViews remoteview = new RemoteViews(pkgName, resources.getIdentifier("notice_view", "layout", pkgName));
          if (this.showtext == 1) {
            remoteview.setTextViewText(resources.getIdentifier("notice_title", "id", pkgName), contentTitle);
            remoteview.setTextViewText(resources.getIdentifier("notice_content", "id", pkgName), contentText);
          }
          remoteview.setImageViewResource(resources.getIdentifier("notice_icon", "id", pkgName), iconId);
          remoteview.setImageViewBitmap(resources.getIdentifier("notice_bg", "id", pkgName), bitmap[0]);
          RemoteViews remoteViewBig = new RemoteViews(pkgName, resources.getIdentifier("notice_view_big", "layout", pkgName));
          remoteViewBig.setImageViewResource(resources.getIdentifier("notice_icon", "id", pkgName), iconId);
          remoteViewBig.setImageViewBitmap(resources.getIdentifier("notice_bg", "id", pkgName), bitmap[1]);
          builder.setCustomContentView(remoteview);
          builder.setCustomHeadsUpContentView(remoteview);
          builder.setCustomBigContentView(remoteViewBig);
        } else {
          if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentText)) {
            return;
          }
          NotificationCompat.BigPictureStyle bigimg = new NotificationCompat.BigPictureStyle();
          bigimg.bigPicture(bitmap[1]);
          bigimg.setBigContentTitle(contentTitle);
          bigimg.setSummaryText(contentText);
          builder.setStyle(bigimg);
        } 
      } else {
        if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentText)) {
          return;
        }
        NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
        bigtext.bigText(contentText);
        builder.setStyle(bigtext);
      } 
    } catch (Exception e) {
      e.printStackTrace();
      if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(contentText))
        return; 
      NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
      bigtext.bigText(contentText);
      builder.setStyle(bigtext);
    } 
    // The channel must exist before notify. Its name is the string resource named by the
    // lowercased pushChannel, so "Bonus" looks up "bonus". It falls back to the raw pushChannel
    // when that lookup fails, or to "Slot" when no pushChannel is given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName="Slot";
      if (!TextUtils.isEmpty(this.pushChannel)){
	channelName = this.pushChannel;
	int id = resources.getIdentifier(this.pushChannel.toLowerCase(), "string", this.mContext.getPackageName());
	String realName = id != 0 ? this.mContext.getString(id) : null;
	if(!TextUtils.isEmpty(realName)){
	  channelName = realName;
	}
      }
      NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      nm.createNotificationChannel(channel);
    } 
    // A new notification with the same vtype replaces one still on screen.
    nm.notify(vtype, builder.build());
  }

  @Override
  public Result doWork() {
    Data data = getInputData();
    if (data != null) {
      this.title = data.getString("title");
      this.content = data.getString("content");
      this.picUrl = data.getString("picUrl");
      this.bigPicUrl = data.getString("bigPicUrl");
      this.msg = data.getString("bundle");
      this.vtype = data.getInt("vtype", 0);
      this.showtext = data.getInt("showtext", 0);
      this.pushChannel = data.getString("pushChannel");
      CommonTools.logDebug("UnityPlugin", "onStartJob picUrl: " + this.picUrl);
      loadBitmap();
    }
    // Success is returned even when nothing was posted, so the job is not retried.
    return Result.success();
  }
}
