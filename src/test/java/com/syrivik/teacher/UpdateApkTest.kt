/*
 * Robolectric tests of the update flow. MainActivity, or a page's bridge, asks the server for the
 * latest version, and an AlertDialog offers it. A confirmed download is written under the app's
 * external files dir and checked against the installed package name and signatures. A matching
 * file goes to the installer through the file provider; a mismatched one is deleted. Each test
 * sets the server's latest version and APK bytes, then picks the outcome through dialog buttons
 * and the package manager shadow.
 */
package com.syrivik.teacher

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.data.remote.UpdateApkHelper
import app.web.jsbridge.WebInterface
import apistub.TeacherApiServer
import com.syrivik.teacher.base.Activity
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateApkTest : StubServerTest() {

    /**
     * Twenty KiB of bytes 0 to 255, repeating as toByte wraps; the downloaded file must match them
     * byte for byte.
     */
    private val apk = ByteArray(20 * 1024) { it.toByte() }

    private fun updateDialog(): AlertDialog {
        // The dialog appears only after the version request returns, so the test waits for it to
        // be showing.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun webActivity() = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("WEB_URL", "about:blank")).setup().get()

    /**
     * Builds the package info that the package manager shadow reports for a downloaded file.
     */
    private fun archive(pkg: String, sig: String) = PackageInfo().apply { packageName = pkg; signatures = arrayOf(Signature(sig)) }

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalledAfterTheGrant() {
        server.setLatestVersion("1.0.1", "修复问题", false, apk)
        // Storage is already granted, so the download starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = main.application
        val dialog = updateDialog()
        assertEquals("修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("取消", dialog.getButton(BUTTON_NEGATIVE).text.toString())
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(BUTTON_POSITIVE).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == "开始下载" }
        // no package in the bytes: not offered, notification gone
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        assertNull(nextStarted())
        // no install URI names it yet: the one file under the provider's download root
        val file = app.getExternalFilesDir(null)!!.walk().single { it.name.endsWith(".apk") }
        assertArrayEquals(apk, file.readBytes())

        // another package or other signatures: deleted
        val pm = shadowOf(app.packageManager)
        // The installed package carries signature "0a0b". The loop tries a different package with
        // the same signature, then this package with another signature, and both files must be
        // deleted.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        for (other in listOf(archive("com.other", "0a0b"), archive(app.packageName, "0c0d"))) {
            file.writeBytes(apk)
            pm.setPackageArchiveInfo(file.path, other)
            UpdateApkHelper.openAPKFile()
            assertFalse(file.exists())
        }

        // a second download, from a page, copies again and matches
        pm.setPackageArchiveInfo(file.path, archive(app.packageName, "0a0b"))
        val web = webActivity()
        (shadowOf(web.webView.view as android.webkit.WebView).getJavascriptInterface("myObj") as WebInterface).checkUpdate()
        updateDialog().getButton(BUTTON_POSITIVE).performClick()
        // The update is confirmed from a web page, so the settings screen is started for a result
        // from that page.
        waitUntil { shadowOf(web).peekNextStartedActivityForResult() != null }
        // no install grant: settings, then the retry on return
        val settings = shadowOf(web).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // The request code is the base Activity's installPermissionRequestCode, which makes the
        // return from settings retry the install.
        assertEquals(Activity.installPermissionRequestCode, settings.requestCode)
        pm.setCanRequestPackageInstalls(true)
        // Even a cancelled result retries once installs are allowed, and the install intent is
        // started.
        shadowOf(web).receiveResult(settings.intent, RESULT_CANCELED, null)
        val install = nextStarted()!!
        assertEquals("com.syrivik.teacher.fileprovider", install.data!!.authority)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        // With FLAG_NO_CREATE, getActivity returns null unless a matching pending intent already
        // exists, so this proves the notification's install intent was built.
        assertNotNull(PendingIntent.getActivity(app, 0, install, PendingIntent.FLAG_NO_CREATE)) // "下载完成，点击安装"
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val web = webActivity()
        server.setLatestVersion("1.1.0", null, true, apk)
        runBlocking { UpdateApkHelper.checkUpdate(web) }
        val dialog = updateDialog()
        // A forced update hides the cancel button, and neither back nor an outside tap closes the
        // dialog.
        assertFalse(dialog.getButton(BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(dialog).isCancelable)
        @Suppress("DEPRECATION") dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun failedDownloadSaysSo() {
        server.setLatestVersion("1.0.1", null, false, apk)
        // broken off halfway, then gone
        server.fail(TeacherApiServer.APK_PATH)
        // Two rounds: each confirm must fail and add exactly one toast. The second round also
        // clears the latest version first.
        for (toasts in 1..2) {
            runBlocking { UpdateApkHelper.checkUpdate(webActivity()) }
            if (toasts == 2) server.clearLatestVersion()
            updateDialog().getButton(BUTTON_POSITIVE).performClick()
            waitUntil { ShadowToast.shownToastCount() == toasts }
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        }
        // the progress shown when the download started stays
        val note = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(101)
        // The notification that stays is posted on "channel_download" with the app logo as its
        // small icon.
        assertEquals("channel_download" to R.mipmap.ic_logo, note.channelId to note.smallIcon.resId)
    }
}
