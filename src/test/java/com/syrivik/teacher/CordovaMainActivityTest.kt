/*
 * Tests the main web activity's page-token and push handling under Robolectric. The first child of
 * the content view is taken as the WebView, and onPageFinished is invoked by hand through the
 * shadow's client. After each finished page, the activity reads the token from the localStorage
 * key token and falls back to _sid_token when the answer is JSON null. When both keys are null,
 * APP.token is cleared. Push extras choose the page: type 1 calls changeHash with the escaped
 * student id, type 2 calls setDeviceToken, and any other type loads the launch page.
 */
package com.syrivik.teacher

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CordovaMainActivityTest : StubServerTest() {

    /**
     * The page the activity loads when no push extra selects another one.
     */
    private val launchPage = "https://localhost/index.html" // config.xml, Cordova 10

    private fun intent(vararg extras: Pair<String, String>) = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun open(vararg extras: Pair<String, String>) = Robolectric.buildActivity(MainActivity::class.java, intent(*extras)).setup()

    /**
     * Simulates the launch page finishing, which makes the activity run its token script.
     */
    private fun WebView.finished() = shadowOf(this).webViewClient.onPageFinished(this, launchPage)

    private val org.robolectric.android.controller.ActivityController<MainActivity>.web
        get() = get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun opensTheLaunchPageAndKeepsThePageToken() {
        val c = open()
        val page = shadowOf(c.web)
        assertEquals(launchPage, page.lastLoadedUrl)
        c.web.finished()
        assertEquals("window.localStorage.getItem('token');", page.lastEvaluatedJavascript)
        // Script results arrive JSON-encoded, so the surrounding quotes are removed before the
        // token is stored.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"t1\"")
        assertEquals("t1", APP.token)
        // no 'token': '_sid_token' is read
        c.web.finished()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("window.localStorage.getItem('_sid_token');", page.lastEvaluatedJavascript)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"s1\"")
        assertEquals("s1", APP.token)
        // neither key
        c.web.finished()
        page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("", APP.token)
    }

    @Test
    fun pushIntentsCallThePage() {
        val other = open("type" to "3", "token" to "x")
        assertEquals(launchPage, shadowOf(other.web).lastLoadedUrl)
        val message = open("type" to "1", "studentId" to "4\"2")
        // The quote in the student id and the slash in the hash are escaped, so the id stays
        // inside the JavaScript string.
        assertEquals("javascript:changeHash(\"#\\/message-detail4\\\"2\")", shadowOf(message.web).lastLoadedUrl)
        val token = open("type" to "2", "token" to "dev")
        assertEquals("javascript:setDeviceToken(\"dev\")", shadowOf(token.web).lastLoadedUrl)
        // a newer token, sent again when a page finishes
        token.newIntent(intent("type" to "2", "token" to "dev2"))
        token.web.loadUrl("https://localhost/other.html")
        token.web.finished()
        assertEquals("javascript:setDeviceToken(\"dev2\")", shadowOf(token.web).lastLoadedUrl)
    }
}
