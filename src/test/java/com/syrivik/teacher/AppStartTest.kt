package com.syrivik.teacher

import app.net.Network
import com.syrivik.teacher.ui.activity.guide.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest : StubServerTest() {

    @Test
    fun appStartsFromManifestAndSplashIsCreated() {
        assertTrue(RuntimeEnvironment.getApplication() is APP)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(controller.get().findViewById<android.view.View>(R.id.iv_bg) != null)
    }

    @Test
    fun remoteServiceReachesTheStandIn() {
        val card = runBlocking { Network.remote().getAccountRegisterStatus("13800000000") }
        assertTrue(card.isSuccess)
        assertFalse(card.data.isRegistered)
        assertTrue(server.hits("status/teacher") > 0)
    }
}
