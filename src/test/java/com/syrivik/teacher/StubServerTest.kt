package com.syrivik.teacher

import android.content.Intent
import android.os.Looper
import apistub.TeacherApiServer
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: the one stand-in API server of the run, and the base-URL setting pointed at it
 * before the app's first request (APP.onCreate already calls the server).
 */
abstract class StubServerTest {
    companion object {
        val server: TeacherApiServer by lazy {
            TeacherApiServer.shared().also { System.setProperty("teacher.api.baseUrl", it.baseUrl) }
        }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server.reset()
            // APP.onCreate starts Bugly, which would report to its own host: point it at the stand-in
            com.tencent.bugly.crashreport.CrashReport.setServerUrl(server.baseUrl + "bugly")
        }

        /**
         * Runs the main looper until [done] holds (requests cross loopback on other threads), at most 10 s.
         */
        fun waitUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /**
         * The next activity the app started, or null.
         */
        fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }
}
