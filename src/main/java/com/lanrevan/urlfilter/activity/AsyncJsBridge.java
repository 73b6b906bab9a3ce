/*
 * Exposes calendar, local-notice and alarm-clock actions to the page's JavaScript and reports
 * results back to it. The singleton from Instance is the object registered on the WebView. init
 * must have set the activity and WebView before the page calls in, since every method dereferences
 * them. JavaScript-interface methods are invoked off the UI thread, so each one posts its work to
 * the activity's UI thread and returns at once. Outcomes reach the page later through
 * callBackToJS.
 */
package com.lanrevan.urlfilter.activity;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanrevan.urlfilter.utils.AlarmUtil;
import com.lanrevan.urlfilter.utils.LocalNotificationUtil;

import org.json.JSONObject;

/**
 * The page's JavaScript interface: each method runs its helper on the UI thread with the activity,
 * and results go back to the page through callBackToJS.
 */
public class AsyncJsBridge {
    private static AsyncJsBridge _instance = null;
    private Activity activity = null;
    private WebView webView = null;

    /**
     * Creates the bridge on first use; later activities reuse it, and each init replaces the
     * activity and WebView it holds.
     */
    public static AsyncJsBridge Instance() {
        if (_instance == null) {
            _instance = new AsyncJsBridge();
        }
        return _instance;
    }

    public void init(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void addCalendarNotification(String title, String content, long startTimeMills, long endTimeMills, int remindTimeMinutes) {
        activity.runOnUiThread(() -> LocalNotificationUtil.getInstance().addCalendarNotification(activity, title, content, startTimeMills, endTimeMills, remindTimeMinutes));
    }

    @JavascriptInterface
    public void cancelCalendarNotification(String title, String content, long startTime) {
        activity.runOnUiThread(() -> LocalNotificationUtil.getInstance().cancelCalendarNotification(activity, title, content, startTime));
    }

    @JavascriptInterface
    public void addLocalNotice(String title, String content, long time, long triggerTime) {
        activity.runOnUiThread(() -> LocalNotificationUtil.getInstance().addLocalNotice(activity, title, content, time, triggerTime));
    }

    @JavascriptInterface
    public void cancelLocalNotice(long noticeID) {
        activity.runOnUiThread(() -> LocalNotificationUtil.getInstance().cancelLocalNotice(activity, noticeID));
    }

    @JavascriptInterface
    public void setAlarmClock(String message, int hour, int minutes) {
        activity.runOnUiThread(() -> AlarmUtil.setAlarmClock(activity, message, hour, minutes));
    }

    @JavascriptInterface
    public void cancelAlarmClock(String label) {
        activity.runOnUiThread(() -> AlarmUtil.cancelAlarmClock(activity, label));
    }

    // Calls the page's function funcName(code, "data").
    public void callBackToJS(String funcName, int code, String data) {
        // funcName goes into the script unquoted while data is escaped as a JSON string literal:
        // callBackToJS("addCalendarNotification", 0, "") runs addCalendarNotification(0,"").
        // WebView methods belong on the UI thread, hence the post, and the null callback drops the
        // script's result.
        activity.runOnUiThread(() -> webView.evaluateJavascript(funcName + "(" + code + "," + JSONObject.quote(data) + ")", null));
    }
}
