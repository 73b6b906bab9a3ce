/*
 * Robolectric tests for the calendar path: addCalendarNotification and cancelCalendarNotification
 * are called on AsyncJsBridge and checked through rows in the provider registered by
 * MainActivityTest.start and through the callback script the WebView last evaluated;
 * remindTimeCalculator is checked too. The callback codes seen here are 0 for success, 1 to 3 for
 * a refused insert into calendars, events or reminders, and 4 for a denied permission. Bridge
 * calls finish before the assertions because Robolectric runs the test on the main thread, where
 * runOnUiThread executes at once.
 */
package com.lanrevan.urlfilter;

import static com.lanrevan.urlfilter.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.lanrevan.urlfilter.activity.AsyncJsBridge;
import com.lanrevan.urlfilter.activity.MainActivity;
import com.lanrevan.urlfilter.stubs.CalendarProviderStub;
import com.lanrevan.urlfilter.utils.CalendarUtils;
import com.lanrevan.urlfilter.utils.LocalNotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    /**
     * Months count from 1, so 12 is December; END is START plus 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long START = CalendarUtils.remindTimeCalculator(2026, 12, 24, 9, 0);
    static final long END = START + 30 * 60 * 1000L;

    static MainActivity startGranted() {
        MainActivity activity = start();
        // Granted after start yet before any bridge call; the adds in these tests then insert
        // directly instead of asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
        return activity;
    }

    static Cursor rows(Activity activity, String table) {
        return activity.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
    }

    static String lastCallback(Activity activity) {
        // The shadow WebView keeps the last script given to evaluateJavascript, which is how
        // callBackToJS output is read.
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastEvaluatedJavascript();
    }

    @Test
    public void addMakesAccountEventAndReminder() {
        MainActivity activity = startGranted();
        AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", START, END, 10);
        assertEquals("addCalendarNotification(0,\"\")", lastCallback(activity));
        assertEquals(1, rows(activity, "calendars").getCount());
        Cursor event = rows(activity, "events");
        assertEquals(1, event.getCount());
        event.moveToFirst();
        assertEquals("Meeting", event.getString(event.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals("Room 1", event.getString(event.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
        assertEquals(START, event.getLong(event.getColumnIndex(CalendarContract.Events.DTSTART)));
        assertEquals(END, event.getLong(event.getColumnIndex(CalendarContract.Events.DTEND)));
        Cursor reminder = rows(activity, "reminders");
        reminder.moveToFirst();
        assertEquals(10, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.METHOD)));

        // Repeating the same add creates no second calendar or event but does add a reminder row,
        // giving counts of 1, 1 and 2.
        AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", START, END, 10);
        assertEquals(1, rows(activity, "calendars").getCount());
        assertEquals(1, rows(activity, "events").getCount());
        assertEquals(2, rows(activity, "reminders").getCount());
    }

    @Test
    public void addWithoutPermissionWaitsForTheActivitysResult() {
        MainActivity activity = start();
        AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", START, END, 10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocalNotificationUtil.PERMISSION_CALENDAR, request.requestCode);
        // The request lists WRITE then READ, unlike the CALENDAR array passed back below;
        // MainActivity reads only grantResults, so that order doesn't matter.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, request.requestedPermissions);
        assertEquals(0, rows(activity, "events").getCount());

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Robolectric doesn't answer permission requests, so the result is delivered by hand; the
        // waiting add then inserts nothing and reports 4.
        activity.onRequestPermissionsResult(LocalNotificationUtil.PERMISSION_CALENDAR, CALENDAR, denied);
        assertEquals(0, rows(activity, "events").getCount());
        assertEquals("addCalendarNotification(4,\"\")", lastCallback(activity));

        // Both the shadow's permission and the results now say granted, and the waiting add
        // inserts its event and reports 0.
        shadowOf(activity.getApplication()).grantPermissions(CALENDAR);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(LocalNotificationUtil.PERMISSION_CALENDAR, CALENDAR, granted);
        assertEquals(1, rows(activity, "events").getCount());
        assertEquals("addCalendarNotification(0,\"\")", lastCallback(activity));
    }

    // The calendar provider refusing inserts into one table, for the add's failure codes.
    public static class RefusingProvider extends CalendarProviderStub {
        /**
         * Static because setupContentProvider builds the provider from its class, so each round
         * sets the refused table here first.
         */
        static String table;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return uri.getPathSegments().get(0).equals(table) ? null : super.insert(uri, values);
        }
    }

    @Test
    public void addFailureTellsThePageWhichStepFailed() {
        MainActivity activity = startGranted();
        String[] steps = {"calendars", "events", "reminders"};
        for (int i = 0; i < steps.length; i++) {
            RefusingProvider.table = steps[i];
            // Registering again gives a fresh, empty database each round, so the add has to create
            // the account calendar anew and reaches the refused step.
            Robolectric.setupContentProvider(RefusingProvider.class, CalendarProviderStub.AUTHORITY);
            AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", START, END, 10);
            // Refusing step i yields code i + 1: calendars gives 1, events gives 2 and reminders
            // gives 3.
            assertEquals("addCalendarNotification(" + (i + 1) + ",\"\")", lastCallback(activity));
        }
    }

    @Test
    public void cancelDeletesOnlyTheMatchingEvent() {
        MainActivity activity = startGranted();
        AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", START, END, 10);
        AsyncJsBridge.Instance().addCalendarNotification("Lunch", "Room 1", START, END, 10);
        // The first three events differ from the target only in title or in start (END instead of
        // START), so the cancel has to match both.
        AsyncJsBridge.Instance().addCalendarNotification("Meeting", "Room 1", END, END + 60000, 10);
        AsyncJsBridge.Instance().cancelCalendarNotification("Dinner", "Room 1", START);
        // The unmatched cancel sends no callback, so the last script is still the add's, and all 3
        // events remain.
        assertEquals("addCalendarNotification(0,\"\")", lastCallback(activity));
        assertEquals(3, rows(activity, "events").getCount());

        AsyncJsBridge.Instance().cancelCalendarNotification("Meeting", "Room 1", START);
        assertEquals("cancelCalendarNotification(0,\"\")", lastCallback(activity));
        Cursor left = rows(activity, "events");
        assertEquals(2, left.getCount());
        while (left.moveToNext()) {
            String title = left.getString(left.getColumnIndex(CalendarContract.Events.TITLE));
            long start = left.getLong(left.getColumnIndex(CalendarContract.Events.DTSTART));
            assertFalse(title.equals("Meeting") && start == START);
        }
    }

    @Test
    public void remindTimeCalculatorTakesMonthsFromOne() throws Exception {
        long at = CalendarUtils.remindTimeCalculator(2026, 3, 15, 9, 30);
        // Equal results 2 ms apart show that the clock's current milliseconds don't carry into the
        // result.
        Thread.sleep(2);
        assertEquals(at, CalendarUtils.remindTimeCalculator(2026, 3, 15, 9, 30));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        // Month 3 comes back as Calendar.MARCH, since java.util.Calendar numbers months from zero.
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(15, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(Calendar.MINUTE));
    }
}
