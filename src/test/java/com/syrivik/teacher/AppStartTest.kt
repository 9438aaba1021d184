package com.syrivik.teacher

import org.robolectric.RuntimeEnvironment
import com.syrivik.teacher.ui.activity.guide.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsFromManifestAndSplashIsCreated() {
        assertTrue(RuntimeEnvironment.getApplication() is APP)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(controller.get().findViewById<android.view.View>(R.id.iv_bg) != null)
    }
}
