/*
 * Hosts the page in a JavaScript-enabled WebView, wires up the bridge and the notification
 * channel, then loads the home URL taken from the launching intent; calendar permission answers
 * come back here.
 */
package com.lanrevan.urlfilter.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.lanrevan.urlfilter.utils.Consts;
import com.lanrevan.urlfilter.utils.LocalNotificationUtil;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // init runs before the bridge is exposed and before the page loads, so no page call can
        // find its fields null.
        AsyncJsBridge.Instance().init(this, webView);
        webView.addJavascriptInterface(AsyncJsBridge.Instance(), "AsyncJsBridge");
        LocalNotificationUtil.getInstance().createNotificationChannel(this, LocalNotificationUtil.CHANNEL_ID);
        Consts.HomeUrlPath = getIntent().getStringExtra(Consts.kHomeurl);
        webView.loadUrl(Consts.HomeUrlPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LocalNotificationUtil.PERMISSION_CALENDAR) {
            // Granted only when results exist and all of them are granted; an empty array, as from
            // a cancelled request, counts as denied. In CalendarTest a denial makes the waiting
            // add report code 4.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            LocalNotificationUtil.getInstance().set_hasCalenderPermission(granted);
        }
    }
}
