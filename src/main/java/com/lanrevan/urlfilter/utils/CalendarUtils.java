/*
 * Writes reminder events into the system calendar through the calendar content provider. Adding a
 * reminder first finds a calendar, creating a local one as a sync adapter when none exists. It
 * then reuses a matching event instance or inserts a new event, and finally inserts an alert
 * reminder for that event id, reporting the failing stage through the listener. Deletion scans
 * every event and removes those matching title, description and start time. The provider URIs are
 * set once in the static block and shared by all methods, and the calendar provider requires the
 * calendar read and write permissions.
 */
package com.lanrevan.urlfilter.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {
    /**
     * Provider URIs filled in by the static block below; each query and insert in this class
     * parses one of them.
     */
    private static String calanderURL = "";
    private static String calanderEventURL = "";
    private static String calanderRemiderURL = "";
    /**
     * Identity given to the calendar this class creates; checkCalendarAccounts does not filter by
     * it, so any existing calendar on the device is reused instead of this one.
     */
    private static String CALENDARS_NAME = "task";
    private static String CALENDARS_ACCOUNT_NAME = "task@calendar.example";
    private static String CALENDARS_ACCOUNT_TYPE = "com.android.task";
    private static String CALENDARS_DISPLAY_NAME = "task";

    static {
        // FROYO (SDK 8) and above use the com.android.calendar authority, and older releases use
        // the bare calendar authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            calanderURL = "content://com.android.calendar/calendars";
            calanderEventURL = "content://com.android.calendar/events";
            calanderRemiderURL = "content://com.android.calendar/reminders";
        } else {
            calanderURL = "content://calendar/calendars";
            calanderEventURL = "content://calendar/events";
            calanderRemiderURL = "content://calendar/reminders";
        }
    }

    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
     * 获取账户成功返回账户id，否则返回-1
     *
     * @return
     */
    private static int checkAndAddCalendarAccounts(Context context) {
        // A non-negative id means a calendar already exists, so nothing is created.
        int oldId = checkCalendarAccounts(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // After a successful insert the lookup is repeated, so the id returned comes from
                // the same query path as an existing calendar; if that query still finds nothing
                // it yields -1.
                return checkCalendarAccounts(context);
            } else {
                return -1;
            }
        }
    }

    /**
     * 检查是否存在日历账户，有则返回最后一个账户的id
     *
     * @return
     */
    private static int checkCalendarAccounts(Context context) {
        // Sorting by access level ascending and then taking the last row picks the calendar with
        // the highest access level, for example an owner calendar over a read-only one.
        Cursor cursor = context.getContentResolver().query(Uri.parse(calanderURL), null, null, null, CalendarContract.CalendarEntity.CALENDAR_ACCESS_LEVEL + " ASC ");
        try {
            if (cursor == null) {//查询返回空值
                return -1;
            }
            int count = cursor.getCount();
            if (count > 0) {//存在现有账户，取最后一个账户的id返回
                cursor.moveToLast();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 添加日历账户，账户创建成功则返回账户id，否则返回-1
     *
     * @return
     */
    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.CalendarEntity.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);


        value.put(CalendarContract.CalendarEntity.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.CalendarEntity.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.CalendarEntity.VISIBLE, 1);
        value.put(CalendarContract.CalendarEntity.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.CalendarEntity.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.CalendarEntity.SYNC_EVENTS, 1);
        value.put(CalendarContract.CalendarEntity.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.CalendarEntity.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.CalendarEntity.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(calanderURL);
        // The provider lets only sync adapters insert calendars, so the URI carries
        // caller_is_syncadapter plus an account name and type that match the values in the row.
        calendarUri = calendarUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE).build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the numeric id from the last path segment of the returned row URI; a null
        // URI means the insert failed.
        return result == null ? -1 : ContentUris.parseId(result);
    }


    /**
     * 添加日历事件
     *
     * @param title          事件标题
     * @param desc           事件描述
     * @param calendarId     日历账户id
     * @param startTimeMills 事件开始的时间戳
     * @param endTimeMills   事件结束的时间戳
     * @return
     */
    private static Uri insertCalendarEvent(Context context, long calendarId, String title, String desc, long startTimeMills, long endTimeMills) {
        ContentValues event = new ContentValues();

        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, desc);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.DTSTART, startTimeMills);
        event.put(CalendarContract.Events.DTEND, endTimeMills);
        // HAS_ALARM only flags that the event has reminders; the reminder row itself is inserted
        // later by addCalendarEventRemind.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // Start and end are epoch milliseconds; the time zone only tells the provider how to
        // present and expand them.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return context.getContentResolver().insert(Uri.parse(calanderEventURL), event);
    }

    /**
     * 根据标题，描述，日历账户id，开始时间戳和结束时间戳查询事件
     *
     * @param eventTitle     事件标题
     * @param eventDesc      事件描述
     * @param calendarId     日历账户id
     * @param startTimeMills 事件开始的时间戳
     * @param endTimeMills   事件结束的时间戳
     */
    private static String queryCalendarEvent(Context context, long calendarId, String eventTitle, String eventDesc, long startTimeMills, long endTimeMills) {
        Uri eventUri = CalendarContract.Instances.CONTENT_URI;
        Uri.Builder eventBuilder = eventUri.buildUpon();
        // The Instances URI takes the search window as two appended path segments, begin then end.
        // The query therefore returns every event instance overlapping that window across all
        // calendars, and matching is done in Java below.
        ContentUris.appendId(eventBuilder, startTimeMills);
        ContentUris.appendId(eventBuilder, endTimeMills);
        Cursor cursor = context.getContentResolver().query(eventBuilder.build(), null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    String desc = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    long calId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                    long startTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTSTART));
                    // A match needs the same title and description (TextUtils.equals treats two
                    // nulls as equal), the same calendar and the exact start time; the end time
                    // only bounds the search window.
                    if (TextUtils.equals(eventTitle, title) && TextUtils.equals(eventDesc, desc) && calendarId == calId && startTime == startTimeMills) {
                        return cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty string means no match; addCalendarEventRemind tests it with TextUtils.isEmpty
        // and then inserts a new event.
        return "";
    }

    /**
     * 添加日历事件提醒
     *
     * @param title          事件标题
     * @param desc           事件描述
     * @param startTimeMills 事件开始的时间戳
     * @param endTimeMills   事件结束的时间戳
     * @param advanceTime    提醒提前的时间分钟，提前10分钟则传10
     */
    @SuppressWarnings("all")
    public static void addCalendarEventRemind(Context context, @NonNull String title, String desc, long startTimeMills, long endTimeMills, int advanceTime, onCalendarRemindListener listener) {
        //1.检查是否有日历账户，没有的话先添加一个
        long calId = checkAndAddCalendarAccounts(context);
        // A negative id means no calendar existed and creating one failed, so the listener gets
        // CALENDAR_ERROR and nothing else is written.
        if (calId < 0) {//没有账户的情况下创建账户失败,返回提示
            if (listener != null)
                listener.onFailed(onCalendarRemindListener.Status.CALENDAR_ERROR);
            return;
        }

        //2.查询提醒事件是否存在，不存在创建提醒事件
        String eventId = queryCalendarEvent(context, calId, title, desc, startTimeMills, endTimeMills);
        if (TextUtils.isEmpty(eventId)) {//事件不存在，创建事件
            Uri eventUri = insertCalendarEvent(context, calId, title, desc, startTimeMills, endTimeMills);
            if (eventUri == null) {//创建事件失败，返回
                if (listener != null)
                    listener.onFailed(onCalendarRemindListener.Status.EVENT_ERROR);
                return;
            } else {
                // The new id is turned into text so both branches leave eventId as a string for
                // the reminder row.
                eventId = ContentUris.parseId(eventUri) + "";
            }
        }

        //3.添加事件提醒
        ContentValues reminders = new ContentValues();
        // A reminder row is inserted on every call, even when an existing event was reused, so
        // calling twice for the same event leaves two reminders on it.
        reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // MINUTES is the lead time before DTSTART; passing 10 fires the alert ten minutes before
        // the event starts.
        reminders.put(CalendarContract.Reminders.MINUTES, advanceTime);
        reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri reminderUri = context.getContentResolver().insert(Uri.parse(calanderRemiderURL), reminders);
        if (reminderUri == null) {//创建事件提醒失败
            if (listener != null)
                listener.onFailed(onCalendarRemindListener.Status.REMIND_ERROR);
        } else {
            if (listener != null)
                listener.onSuccess();
        }
    }

    /**
     * 根据标题，描述和开始时间戳查询事件，并删除匹配的事件
     *
     * @param eventTitle 事件标题
     * @param eventDesc  事件描述
     * @param startTime  日程开始时间
     * @param listener   监听回调
     */
    public static void deleteCalendarEventRemind(Context context, String eventTitle, String eventDesc, long startTime, onCalendarRemindListener listener) {
        // The whole events table is queried with no selection, and rows are filtered in Java by
        // the checks below.
        Cursor cursor = context.getContentResolver().query(Uri.parse(calanderEventURL), null, null, null, null);
        try {
            if (cursor == null) {//查询返回空值
                // A null cursor returns without calling the listener, as does a table with no
                // matching event.
                return;
            }
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    //查询事件
                    String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    String desc = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                    long startTimeMills = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTSTART));
                    // An empty or null title or description never matches, so such events cannot
                    // be deleted this way, and the start time must be exactly equal.
                    if (!TextUtils.isEmpty(eventTitle) && eventTitle.equals(title) && !TextUtils.isEmpty(eventDesc) && eventDesc.equals(desc) && startTimeMills == startTime) {
                        //根据日程事件的ID删除
                        int eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID));
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventURL), eventId);
                        // Each matching event is deleted by its own id; onSuccess fires once per
                        // deleted event, so several matches give several callbacks.
                        int rows = context.getContentResolver().delete(deleteUri, null, null);
                        if (rows == -1) {//事件删除失败
                            if (listener != null)
                                listener.onFailed(onCalendarRemindListener.Status.REMIND_ERROR);
                            return;
                        } else {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 计算出日程事件的毫秒数
     *
     * @param year
     * @param month 实际月份
     * @param day
     * @param hour
     * @param min
     * @return
     */
    public static long remindTimeCalculator(int year, int month, int day, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        // month is the real month from 1 to 12, and Calendar counts months from 0, so 3 becomes 2
        // for March. Seconds and millis are cleared to zero.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, min);
        // The fields are read in the device's default time zone, so the same arguments give
        // different millisecond values on devices set to different zones.
        return calendar.getTimeInMillis();
    }

    /**
     * Receives the result of addCalendarEventRemind or deleteCalendarEventRemind, which call
     * onSuccess, onFailed or, for deletions that match nothing, neither.
     */
    public interface onCalendarRemindListener {

        /**
         * Names the step that failed, in the order add runs them: calendar, event, then reminder.
         */
        enum Status {
            CALENDAR_ERROR,  //日历账户创建失败
            EVENT_ERROR,     //日历事件创建失败
            REMIND_ERROR     //日历事件提醒创建失败
        }

        void onSuccess();

        void onFailed(Status code);
    }
}
