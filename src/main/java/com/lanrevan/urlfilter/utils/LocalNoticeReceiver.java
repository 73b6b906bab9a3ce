/*
 * Posts a notification built from the broadcast's title, content and id extras.
 */
package com.lanrevan.urlfilter.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 本地通知到时由 AlarmManager 触发，在 LocalNotificationUtil.CHANNEL_ID 上弹出通知
 */
public class LocalNoticeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Auto-cancel removes the notification when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LocalNotificationUtil.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setAutoCancel(true);
        // The id extra doubles as the notification id, which is how cancelLocalNotice(7) removes
        // notice 7; without the extra, id 0 is used, so such notices replace one another.
        NotificationManagerCompat.from(context).notify(intent.getIntExtra("id", 0), builder.build());
    }
}
