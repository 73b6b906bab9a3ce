/*
 * Turns web-page requests into native reminders: exact alarms that broadcast to
 * LocalNoticeReceiver, notification channel setup, and calendar reminders built on CalendarUtils,
 * with results sent back to JavaScript through AsyncJsBridge. The class is a lazily created
 * singleton whose fields hold one pending calendar request. addCalendarNotification stores the
 * request, and when calendar permission is missing it asks for it and returns. The main activity
 * must then pass the outcome to set_hasCalenderPermission, which replays the stored request or
 * reports code 4. doAddCalendarEventRemind clears the stored request once CalendarUtils returns.
 */
package com.lanrevan.urlfilter.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanrevan.urlfilter.activity.AsyncJsBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类需要在主activity中引用并调用监听回调代码：
 * 在 onRequestPermissionsResult 中收到 PERMISSION_CALENDAR 的结果后，
 * 调用 LocalNotificationUtil.getInstance().set_hasCalenderPermission(是否全部授权)
 */
public class LocalNotificationUtil {
    public static final String CHANNEL_ID = "flypig";
    /**
     * Request code handed to requestPermissions; the activity's onRequestPermissionsResult uses it
     * to recognise the calendar result before calling set_hasCalenderPermission.
     */
    public static final int PERMISSION_CALENDAR = 1003;
    private static String TAG = "LocalNotificationUtil";
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static LocalNotificationUtil _instance = null;
    // 保存传入参数
    private Activity activity = null;
    /**
     * Set only through set_hasCalenderPermission; addCalendarNotification checks the system
     * permission itself rather than reading this flag.
     */
    private boolean _hasCalenderPermission = false;
    private String calender_title = "";
    private String calender_content = "";
    private long calender_startTime = 0L;
    private long calender_endTime = 0L;
    private int calender_remind_minutes = 0;

    public static LocalNotificationUtil getInstance() {
        if (_instance == null) {
            _instance = new LocalNotificationUtil();
        }
        return _instance;
    }

    public boolean is_hasCalenderPermission() {
        return _hasCalenderPermission;
    }

    //只能主activity调用的回调中触发
    public void set_hasCalenderPermission(boolean _hasCalenderPermission) {
        this._hasCalenderPermission = _hasCalenderPermission;
        // An empty title marks that no request is pending, so a grant with nothing stored does
        // nothing; the title is emptied after each add, so one stored request is not replayed
        // twice.
        if (this._hasCalenderPermission && (activity != null) && (!calender_title.equals(""))) {// 补足之前传入的信息并调用
            doAddCalendarEventRemind(activity, calender_title, calender_content, calender_startTime, calender_endTime, calender_remind_minutes);
        } else if (!this._hasCalenderPermission) {// 拒绝授权时告知页面
            // Code 4 is the same value the failure callback sends for a status it does not map.
            AsyncJsBridge.Instance().callBackToJS("addCalendarNotification", 4, "");
        }
    }

    // time 是通知的id，triggerTime 是通知弹出的时间戳
    public void addLocalNotice(Activity activity, String title, String content, long time, long triggerTime) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP with setExact fires at the wall-clock time triggerTime, in epoch
        // milliseconds, and wakes the device if it is asleep.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, getNoticeIntent(activity, time, title, content));
    }


    public void cancelLocalNotice(Activity activity, long noticeID) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is rebuilt with the same target and request code. Intent matching
        // ignores extras, so null title and content still find the scheduled alarm. The shown
        // notification is then removed using the same int id.
        alarmManager.cancel(getNoticeIntent(activity, noticeID, null, null));
        NotificationManagerCompat.from(activity).cancel((int) noticeID);
    }

    // 同一id的通知共用一个 PendingIntent，取消时据此匹配
    private PendingIntent getNoticeIntent(Context context, long time, String title, String content) {
        Intent intent = new Intent(context, LocalNoticeReceiver.class);
        // The int cast keeps only the low 32 bits of the id, and that value is used both as the
        // extra and as the PendingIntent request code.
        intent.putExtra("id", (int) time);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id,
        // so adding a notice again under one id updates its title and content.
        return PendingIntent.getBroadcast(context, (int) time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean checkCalenderNotificationPermission(Activity activity) {
        boolean has_permission = true;
        List<String> permissions = new ArrayList<>();
        // Each permission is checked separately and only the missing ones are requested, together
        // in a single dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            has_permission = false;
            permissions.add(Manifest.permission.WRITE_CALENDAR);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            has_permission = false;
            permissions.add(Manifest.permission.READ_CALENDAR);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), PERMISSION_CALENDAR);
        }
        // The result reflects the state before the request; false means the caller must wait for
        // the permission callback.
        return has_permission;
    }

    public void createNotificationChannel(Activity activity, String ChannelId) {
        try {
            activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Log.e(TAG, "CHANNEL_ID = " + ChannelId);
            // Channels exist only from Android O; on older versions only openLocalFloatNotice
            // runs, and it also does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //创建前需要先确保，通知提醒开启，如果没有，需要跳转开启！
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannelGroup channelGroup = new NotificationChannelGroup("MyGroupId", "自定义通知组");
                    notificationManager.createNotificationChannelGroup(channelGroup);
                    // Creating a channel whose id already exists does not change the importance
                    // the user has set, which is why openLocalFloatNotice checks it afterwards.
                    NotificationChannel channel = new NotificationChannel(ChannelId, "自定义通知", NotificationManager.IMPORTANCE_HIGH);
                    channel.setGroup("MyGroupId");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            openLocalFloatNotice(activity, ChannelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //通知渠道为默认重要级别时跳转到渠道设置页
    public void openLocalFloatNotice(Activity activity, String channelID) {
        NotificationManager mManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns null when no channel with this id has been created, and in that case no
            // settings page is opened.
            NotificationChannel channel = mManager.getNotificationChannel(channelID);
            if (channel != null) {
                Log.e(TAG, "openLocalFloatNotice channel.getImportance === " + channel.getImportance());
                // IMPORTANCE_DEFAULT does not show heads-up notices, so the user is sent to the
                // channel settings to raise it.
                if (channel.getImportance() == NotificationManager.IMPORTANCE_DEFAULT) {  //默认级别，不弹出悬浮通知
                    Log.e(TAG, "openLocalFloatNotice open setting  id === " + channel.getId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    public void addCalendarNotification(Activity activity, String title, String content, long startTimeMills, long endTimeMills, int remindTimeMinutes) {
        // The arguments are stored before the permission check so that set_hasCalenderPermission
        // can replay them after the dialog.
        this.calender_title = title;
        this.calender_content = content;
        this.calender_startTime = startTimeMills;
        this.calender_endTime = endTimeMills;
        this.calender_remind_minutes = remindTimeMinutes;
        this.activity = activity;

        //当有权限的时候 立即调用 doAddCalendarEventRemind(...)  ， 否则等待回调，在回调中调用 doAddCalendarEventRemind(...)
        if (!checkCalenderNotificationPermission(activity))
        {
            Log.e(TAG, "has no CalenderNotificationPermission ");
        }
        else{
            // Permission is already granted, so the reminder is added at once and the stored
            // fields are cleared by doAddCalendarEventRemind.
            doAddCalendarEventRemind(activity, title,content,startTimeMills,endTimeMills,remindTimeMinutes);
        }
    }

    private void doAddCalendarEventRemind(Activity activity,String title,String content,long startTimeMills,long endTimeMills,int remindTimeMinutes)
    {
        // CalendarUtils does its work inside this call and invokes the listener before returning,
        // so the JS callback is sent before the stored fields are cleared below.
        CalendarUtils.addCalendarEventRemind(activity, title, content, startTimeMills, endTimeMills, remindTimeMinutes, new CalendarUtils.onCalendarRemindListener() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "addCalendarEventRemind onSuccess ");
                AsyncJsBridge.Instance().callBackToJS("addCalendarNotification",0,"");
            }
            @Override
            public void onFailed(CalendarUtils.onCalendarRemindListener.Status code) {
                Log.e(TAG, "addCalendarEventRemind onFailed  error_code = " + code);
                int error_code = 0;
                // Status becomes the JS code CALENDAR_ERROR 1, EVENT_ERROR 2, REMIND_ERROR 3;
                // success sends 0, and 4 is also sent when permission is denied.
                switch (code) {
                    case CALENDAR_ERROR:
                        error_code = 1;
                        break;
                    case EVENT_ERROR:
                        error_code = 2;
                        break;
                    case REMIND_ERROR:
                        error_code = 3;
                        break;
                    default:
                        error_code = 4;
                        break;
                }
                AsyncJsBridge.Instance().callBackToJS("addCalendarNotification",error_code,"");
            }
        });
        // 结束后清空暂存变量---
        calender_title = "";
        calender_content = "";
        calender_startTime = 0L;
        calender_endTime = 0L;
        calender_remind_minutes = 0;
    }

    public void cancelCalendarNotification(Context context, String title, String content, long startTime) {
        // deleteCalendarEventRemind fails only with REMIND_ERROR and calls onSuccess once per
        // deleted event, so JS can get several 0 callbacks, or none when nothing matches.
        CalendarUtils.deleteCalendarEventRemind(context, title, content, startTime, new CalendarUtils.onCalendarRemindListener() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "cancelCalendarNotification onSuccess ");
                AsyncJsBridge.Instance().callBackToJS("cancelCalendarNotification",0,"");
            }
            @Override
            public void onFailed(CalendarUtils.onCalendarRemindListener.Status code) {
                Log.e(TAG, "cancelCalendarNotification onFailed  error_code = " + code);
                int error_code = 0;
                switch (code) {
                    case CALENDAR_ERROR:
                        error_code = 1;
                        break;
                    case EVENT_ERROR:
                        error_code = 2;
                        break;
                    case REMIND_ERROR:
                        error_code = 3;
                        break;
                    default:
                        error_code = 4;
                        break;
                }
                AsyncJsBridge.Instance().callBackToJS("cancelCalendarNotification",error_code,"");

            }
        });
    }
}
