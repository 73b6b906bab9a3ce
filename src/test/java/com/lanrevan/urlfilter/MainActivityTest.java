/*
 * Holds the launch helpers the test classes share and checks MainActivity's start, the alarm-clock
 * bridge calls and the channel settings shortcut. start registers a new CalendarProviderStub and
 * launches MainActivity with the home URL extra. notices returns the notification manager whose
 * shadow records posted notices, and addClockApp installs an activity whose filter lets an
 * alarm-clock intent resolve.
 */
package com.lanrevan.urlfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.lanrevan.urlfilter.activity.AsyncJsBridge;
import com.lanrevan.urlfilter.activity.MainActivity;
import com.lanrevan.urlfilter.stubs.CalendarProviderStub;
import com.lanrevan.urlfilter.utils.Consts;
import com.lanrevan.urlfilter.utils.LocalNotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's WebView only records loaded URLs, so no page runs and the tests call the
     * bridge from Java.
     */
    static final String HOME = "file:///android_asset/index.html";

    // The start as the README runs it: the calendar stand-in registered, then MainActivity.
    static MainActivity start() {
        // Each call registers a new provider instance, so each test begins with empty calendar
        // tables.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Consts.kHomeurl, HOME);
        // setup takes the activity through create, start and resume, so the bridge, the channel
        // and the page load are in place when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static NotificationManager notices(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void addClockApp(Context context, String action) {
        ComponentName clock = new ComponentName("clock", "clock.Alarms");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only resolves to filters with the DEFAULT category, so without it
        // the clock activity would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock, filter);
    }

    @Test
    public void startShowsPageWithBridgeAndChannel() {
        MainActivity activity = start();
        WebView webView = (WebView) shadowOf(activity).getContentView();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals(AsyncJsBridge.Instance(), shadowOf(webView).getJavascriptInterface("AsyncJsBridge"));
        NotificationChannel channel = notices(activity).getNotificationChannel(LocalNotificationUtil.CHANNEL_ID);
        // The channel comes up at IMPORTANCE_HIGH, and starting opens no other screen.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAlarmClockStartsTheClockApp() {
        MainActivity activity = start();
        addClockApp(activity, AlarmClock.ACTION_SET_ALARM);
        AsyncJsBridge.Instance().setAlarmClock("wake", 7, 30);
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        // The -1 defaults make a missing hour or minutes extra fail the check rather than match by
        // chance.
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("wake", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void setAlarmClockWithoutClockAppStartsNothing() {
        MainActivity activity = start();
        AsyncJsBridge.Instance().setAlarmClock("wake", 7, 30);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing handling ACTION_SET_ALARM, the call starts nothing and doesn't throw.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelAlarmClockDismissesByLabel() {
        MainActivity activity = start();
        // checkActivities(true) makes an unresolvable startActivity throw as on a device;
        // cancelAlarmClock still returns quietly and starts nothing while no clock activity
        // exists.
        shadowOf(activity.getApplication()).checkActivities(true);
        AsyncJsBridge.Instance().cancelAlarmClock("wake");
        assertNull(shadowOf(activity).getNextStartedActivity());

        addClockApp(activity, AlarmClock.ACTION_DISMISS_ALARM);
        AsyncJsBridge.Instance().cancelAlarmClock("wake");
        shadowOf(Looper.getMainLooper()).idle();
        Intent dismiss = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, dismiss.getAction());
        // The dismiss picks alarms by label: search mode LABEL, with the label carried in
        // EXTRA_MESSAGE.
        assertEquals(AlarmClock.ALARM_SEARCH_MODE_LABEL, dismiss.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
        assertEquals("wake", dismiss.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void channelAtDefaultImportanceOpensItsSettings() {
        MainActivity activity = start();
        notices(activity).createNotificationChannel(new NotificationChannel("quiet", "quiet", NotificationManager.IMPORTANCE_DEFAULT));
        // With this DEFAULT-importance channel, openLocalFloatNotice sends the user to that
        // channel's notification settings, keyed by EXTRA_CHANNEL_ID.
        LocalNotificationUtil.getInstance().openLocalFloatNotice(activity, "quiet");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("quiet", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
