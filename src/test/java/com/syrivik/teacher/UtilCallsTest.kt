/*
 * Exercises several app helpers in one Robolectric test: Half conversion, the stored device id,
 * Base64 JPEG encoding of a file and of a drawable, a confirm-before-start activity helper and the
 * activity stack. Each step builds WebActivity instances through web() and checks results through
 * preferences, decoded bitmaps, dialogs and started intents. The later stack checks rely on the
 * first activity still being on the stack.
 */
package com.syrivik.teacher

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import app.util.compat.toHalf
import app.util.rx.*
import com.syrivik.teacher.ui.activity.account.AccountStatusActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilCallsTest : StubServerTest() {

    private fun web() = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("WEB_URL", "about:blank")).setup().get()

    @Test
    fun firstCommitUtilities() {
        // Half: a Double goes through Float
        assertEquals(2f, 2.0.toHalf().toFloat())

        // a device id made once and kept
        PreferenceStore.putString("IMEI", "")
        val id = getDeviceId()
        assertTrue(id.isNotEmpty() && id == PreferenceStore.getString("IMEI"))

        // images to Base64 JPEG
        val first = web()
        val bitmap = Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888)
        val file = File(first.cacheDir, "pic.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (b64 in listOf(file.toBytesBase64(), BitmapDrawable(first.resources, bitmap).toBytesBase64())) {
            assertTrue(b64.startsWith("/9j/")) // FF D8 FF
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            // The source bitmap is 6 by 5, so the decoded JPEG must have 30 pixels; only the
            // product is checked, so a 5 by 6 image would also pass.
            assertEquals(30, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).run { width * height })
        }

        // confirm, then start
        first.startActivity<AccountStatusActivity>("确定？", "ACCOUNT_TYPE" to "TYPE_CHECKING")
        // Nothing may start until the dialog is confirmed.
        assertNull(nextStarted())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // An AlertDialog button click reaches its listener through a posted message, so the main
        // looper must run before the start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val started = nextStarted()!!
        assertEquals(AccountStatusActivity::class.java.name, started.component!!.className)
        assertEquals("TYPE_CHECKING", started.getStringExtra("ACCOUNT_TYPE"))

        // order, finishActivity, top
        val second = web()
        assertSame(second, ActivityStack.topActivity)
        assertTrue(ActivityStack.activities.indexOf(first) < ActivityStack.activities.indexOf(second))
        // Since first sits below second, index activityCount - 1 is second; finishing it should
        // leave first as the top.
        ActivityStack.finishActivity(ActivityStack.activityCount - 1)
        assertTrue(second.isFinishing)
        assertSame(first, ActivityStack.topActivity)
    }
}
