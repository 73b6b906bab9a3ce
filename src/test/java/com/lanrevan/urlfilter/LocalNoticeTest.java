/*
 * Runs the local-notice path under Robolectric. addLocalNotice schedules an RTC_WAKEUP alarm at
 * the trigger time, and sending that alarm's PendingIntent makes LocalNoticeReceiver post the
 * notification on CHANNEL_ID. cancelLocalNotice then removes the notice's notification and its
 * alarm and leaves the other notice alone.
 */
package com.lanrevan.urlfilter;

import static com.lanrevan.urlfilter.MainActivityTest.notices;
import static com.lanrevan.urlfilter.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.lanrevan.urlfilter.activity.AsyncJsBridge;
import com.lanrevan.urlfilter.activity.MainActivity;
import com.lanrevan.urlfilter.utils.LocalNotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNoticeTest {

    @Test
    public void noticesShowAtTheirTimeAndCancelByID() throws Exception {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager shown = shadowOf(notices(activity));
        // A minute ahead keeps the trigger in the future; the third argument, 7 or 8, becomes the
        // notification id, as the lookups below show.
        long at = System.currentTimeMillis() + 60000;
        AsyncJsBridge.Instance().addLocalNotice("Tea", "Kettle on", 7, at);
        AsyncJsBridge.Instance().addLocalNotice("Walk", "Shoes on", 8, at + 1000);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(at, scheduled.get(0).getTriggerAtMs());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Robolectric doesn't fire alarms by time, so each PendingIntent is sent by hand, and
            // the main looper is idled so the broadcasts reach the receiver.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        Notification tea = shown.getNotification(7);
        assertEquals("Tea", tea.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kettle on", tea.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalNotificationUtil.CHANNEL_ID, tea.getChannelId());
        assertEquals("Walk", shown.getNotification(8).extras.getString(Notification.EXTRA_TITLE));

        AsyncJsBridge.Instance().cancelLocalNotice(7);
        assertNull(shown.getNotification(7));
        assertEquals("Walk", shown.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        // One alarm left, at at + 1000, shows the cancel also dropped notice 7's pending alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at + 1000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }
}
