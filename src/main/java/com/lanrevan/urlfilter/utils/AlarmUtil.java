/*
 * Hands alarm requests to the system clock app through AlarmClock intents instead of scheduling
 * anything itself. One method asks for a new vibrating alarm at a given hour and minute. The other
 * dismisses alarms by label, or on versions before Android M shows a toast and opens the alarm
 * list.
 */
package com.lanrevan.urlfilter.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;
import android.widget.Toast;

public class AlarmUtil {
    /**
     * 设置闹钟
     * <p>
     * 需要权限 com.android.alarm.permission.SET_ALARM
     *
     * @param message      闹钟的文字，不一定需要
     * @param hour         24小时中的小时
     * @param minutes      小时中的分钟
     */
    public static void setAlarmClock(Activity activity, String message, int hour, int minutes) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);

        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
        intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);
        // 是否设置后直接打开手机的闹钟界面
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);

        // resolveActivity returns null when no installed app handles the action; checking first
        // avoids an ActivityNotFoundException, so on a device without a clock app the call simply
        // does nothing.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * 取消系统闹钟
     *
     * @param label 根据label匹配进行取消
     */
    public static void cancelAlarmClock(Activity activity, String label) {
        // ACTION_DISMISS_ALARM exists only from API 23 (M), so older devices can only show the
        // alarm list for the user to cancel by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(activity, "手机版本过低,需手动取消闹钟", Toast.LENGTH_SHORT).show();
            Intent show = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            if (show.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(show);
            }
        } else {
            Intent i = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
            // Label search mode dismisses alarms whose label equals the EXTRA_MESSAGE value, which
            // is the message passed to setAlarmClock.
            i.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
            i.putExtra(AlarmClock.EXTRA_MESSAGE, label);
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
            }
        }
    }
}
