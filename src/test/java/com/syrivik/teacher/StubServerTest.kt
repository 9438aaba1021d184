package com.syrivik.teacher

import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import apistub.TeacherApiServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: the one stand-in API server of the run, and the base-URL setting pointed at it
 * before the app's first request (APP.onCreate already calls the server). The server is reset before
 * each test; after it the screens it opened are destroyed, sticky events dropped and the server reset
 * again, so the next test's APP, created before @Before runs, starts against the server's defaults.
 */
abstract class StubServerTest {
    @Before
    fun resetServer() = server.reset()

    @After
    fun cleanUp() {
        destroyScreens()
        EventBus.getDefault().removeAllStickyEvents()
        server.reset()
    }

    companion object {
        /**
         * The first read sets the base-URL property. It must happen before the app first reads
         * that property.
         */
        val server: TeacherApiServer by lazy {
            TeacherApiServer.shared().also { System.setProperty("teacher.api.baseUrl", it.baseUrl) }
        }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // APP.onCreate starts Bugly, which would report to its own host: point it at the stand-in
            com.tencent.bugly.crashreport.CrashReport.setServerUrl(server.baseUrl + "bugly")
        }

        /**
         * Destroys every activity not destroyed yet: it leaves EventBus and cancels its requests.
         */
        fun destroyScreens() {
            val monitor = ActivityLifecycleMonitorRegistry.getInstance()
            // Activities already destroyed are skipped, so none gets onDestroy twice.
            Stage.values().filter { it != Stage.DESTROYED }.flatMap { monitor.getActivitiesInStage(it) }
                .forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        }

        /**
         * Runs the main looper until [done] holds (requests cross loopback on other threads), at most 10 s.
         */
        fun waitUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                // Throws IllegalStateException, so a wait that never ends fails the test instead
                // of hanging it.
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep lets the server and request threads progress between looper runs.
                Thread.sleep(10)
            }
        }

        /**
         * The next activity the app started, or null.
         */
        fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }
}
