/*
 * Hosts a Cordova web app and passes push-notification intents into the page as JavaScript calls.
 * Intents from onCreate and onNewIntent go through doCustomAction. Type "1" changes the page hash
 * to a message detail view. Type "2" calls setDeviceToken and keeps that script so onPageFinished
 * can replay it. After each page finishes loading, getSid reads the token from localStorage, falls
 * back to '_sid_token' if it is missing, and passes the decoded string to APP.Companion.setToken.
 */
package com.syrivik.teacher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends CordovaActivity {

    /**
     * Holds the whole javascript: URL from the last type "2" intent rather than the raw token, so
     * it can be replayed as is; it stays null until such an intent arrives.
     */
    private String setDeviceToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        Bundle extras = getIntent().getExtras();
        // Even when moved to the background, the activity still loads the launch page below.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        //友盟统计
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_DUM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setSessionContinueMillis(1000);

        // The casts assume the system WebView engine; the overriding clients call super so
        // Cordova's own handling is kept.
        SystemWebView systemWebView = (SystemWebView) appView.getView();
        systemWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-send the device token once the page is ready
                if (setDeviceToken != null && !"".equals(setDeviceToken)) {
                    // This runs on every finished page, so a reload or navigation delivers the
                    // token again to the newly loaded script.
                    loadUrl(setDeviceToken);
                }
                // The token is read again after every page load, so the stored value follows
                // whatever the page last wrote.
                MainActivity.this.getSid(view);
            }
        });


        systemWebView.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // This runs on every progress update, so the JavaScript monitor is set repeatedly
                // for the same view.
                CrashReport.setJavascriptMonitor(webView, true);
                super.onProgressChanged(webView, i);
            }
        });

        // The launching intent is handled only after the clients are installed; for type "2" the
        // saved script is also replayed once the page finishes.
        doCustomAction(getIntent());
    }

    private void getSid(WebView systemWebView) {
        systemWebView.evaluateJavascript("window.localStorage.getItem('token');",
                value -> {
                    Log.e(TAG, "VALUE---> received token");
                    // evaluateJavascript hands back the JSON form of the result, so a missing key
                    // arrives as the text "null" and falls back too.
                    if (TextUtils.isEmpty(value.toString()) || "null".equals(value.toString())) {
                        getSidBySid(systemWebView);
                    } else {
                        // The value is a JSON literal, e.g. "\"abc\"" with quotes, which
                        // jsonString turns into abc.
                        APP.Companion.setToken(jsonString(value));
                    }
                });
    }

    /**
     * Fallback read of '_sid_token'; whatever comes back overwrites the stored token, a missing key
     * with an empty one.
     */
    private void getSidBySid(WebView systemWebView) {
        systemWebView.evaluateJavascript("window.localStorage.getItem('_sid_token');",
                value -> {
                    Log.e(TAG, "VALUE---> received sid token");
                    APP.Companion.setToken(jsonString(value));
                });
    }

    /**
     * The text of a JSON string result, "" for null or anything else.
     */
    private static String jsonString(String json) {
        try {
            // Traced: "\"abc\"" gives the String abc; "null" gives JSONObject.NULL and "42" an
            // Integer, and both return "".
            Object value = new JSONTokener(json).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doCustomAction(intent);
    }

    private void doCustomAction(Intent intent) {
        String type = intent.getStringExtra("type");
        // Intents with no type, such as a normal launch, are ignored, and unknown types match no
        // case.
        if (null == type || "".equals(type)) return;
        switch (type) {
            case "1":
                String studentId = intent.getStringExtra("studentId");
                if (null != studentId && !"".equals(studentId)) {
                    // JSONObject.quote escapes the id into a JS string literal; studentId 7 gives
                    // changeHash("#/message-detail7"), with no separator before the id.
                    loadUrl("javascript:changeHash(" + JSONObject.quote("#/message-detail" + studentId) + ")");
                }
                break;
            case "2":
                String token = intent.getStringExtra("token");
                if (null != token && !"".equals(token)) {
                    String str = "javascript:setDeviceToken(" + JSONObject.quote(token) + ")";
                    loadUrl(str);
                    setDeviceToken = str;
                }
                break;
        }
    }
}
