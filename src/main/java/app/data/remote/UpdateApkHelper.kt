/*
 * Checks a remote service for a newer app version, and on the user's confirmation downloads the
 * APK while showing a progress notification, then hands it to the system installer. The flow runs
 * checkUpdate, then alertUpdateDialog, then downloadAPK, then writeResponseBodyToDisk, then
 * openAPKFile. All of it shares one stored activity, the notification builder and manager, the
 * progress value and the cancel flag. checkUpdate must run first, because every lazy property
 * reads mActivity. Each downloaded file's signature is checked against the installed app before it
 * is offered or opened.
 */
package app.data.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.umeng.socialize.utils.ContextUtil
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import com.syrivik.teacher.model.card.version.UpdateVersionCard
import app.net.Network
import app.util.rx.getAppVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object UpdateApkHelper {
    /**
     * Shared remote API used both for the version check and for fetching the APK body.
     */
    private val service = Network.remote()
    /**
     * Set only by checkUpdate; any other entry point used before it throws because this property
     * is still uninitialized.
     */
    private lateinit var mActivity: AppCompatActivity
    /**
     * Read on every loop pass of the copy loop; setting it stops the copy after the current
     * buffer.
     */
    private var canceled = false
    /**
     * Percentage of the current download, shared between the copy loop and showProgressNotify.
     */
    private var progress = 0
    /**
     * Built once from whichever activity was stored first; later activities passed to checkUpdate
     * do not replace it.
     */
    private val mBuilder by lazy { NotificationCompat.Builder(mActivity, "channel_download") }
    private val mNotificationManager by lazy { mActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private var notifyId = 101
    /**
     * Resolved once per process; if getExternalFilesDir returns null, the string concatenation
     * yields a path starting with the text null.
     */
    private val savePath by lazy { mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath + "/sample/" }
    /**
     * The nanoTime suffix is fixed at first access, so every download in the same process writes
     * to and overwrites one file.
     */
    private val saveFileName by lazy { savePath + "/sample_teacher_" + System.nanoTime() + ".apk" }

    /**
     * Swallows every exception, so a network or parsing failure simply shows no dialog.
     */
    suspend fun checkUpdate(activity: AppCompatActivity) {
        try {
            mActivity = activity
            val card = service.checkUpdate()
            if (card.isSuccess) {
                Log.d("UpdateApkHelper", "UpdateApkHelper ${card.data}")
                val lastestVersion = card.data.lastestVersion
                // The dialog appears only when the server version is strictly greater than the
                // installed one; an equal version does nothing.
                if (lastestVersion > mActivity.getAppVersion()) {
                    alertUpdateDialog(card.data)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun alertUpdateDialog(data: UpdateVersionCard) {
        // When the server sends no content, a built-in default message is shown instead.
        val builder = mActivity.alert(data.content ?: "修复了部分影响用户体验的BUG", "更新")
        // Without a negative button and with cancelling disabled, the only way out of a forced
        // dialog is the update button.
        if (data.forceOrNot) {
            // A forced update has no cancel button and cannot be dismissed.
            builder.isCancelable = false
        } else {
            builder.negativeButton("取消") {
            }
        }
        builder.positiveButton("立即更新") {
            downloadAPK(data.downloadUrl)
        }
        builder.show()
    }

    private fun downloadAPK(downloadUrl: String) {
        // Starts on the main thread so the toasts and notifications run there; only the file copy
        // moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                canceled = false
                showProgressNotify()
                // The whole response body is obtained before any bytes are written; a failure here
                // shows the failure toast.
                val body = service.downloadAPK(downloadUrl)
                // The file copy runs off the main thread
                withContext(Dispatchers.IO) {
                    writeResponseBodyToDisk(body)
                }
                mActivity.toast("开始下载")
            } catch (e: Exception) {
                mActivity.toast("下载失败")
            }
        }
    }


    /**
     * Copies the body in 1024-byte chunks, updates the notification in 5% steps and at 100%
     * verifies the signature and opens the installer.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody) {
        try {
            val downloadDir = File(savePath)
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            val downloadFile = File(saveFileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(1024)
                val fileSize = body.contentLength()// size  是文件总大小
                var fileSizeDownloaded: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(downloadFile)
                var nextNotifyProgress = 5
                while (true) {
                    if (canceled) {
                        break
                    }
                    val read = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    // For example, 1,000,000 of 2,000,000 bytes gives 50. If contentLength is -1
                    // the result is negative, so neither the 100% branch nor the notify branch
                    // fires and the loop ends only at end of stream.
                    progress = (fileSizeDownloaded.toFloat() / fileSize *100).toInt()
                    if(progress == 100){
                        outputStream.flush()
                        // The buffer is flushed first so the package parser reads the complete
                        // file; on a mismatch the notification is removed and the installer is not
                        // opened.
                        if (!hasSameSignature(downloadFile)) {
                            canceled = true
                            mNotificationManager.cancel(notifyId)
                            break
                        }
                        showIntentApkNotify()
                        // Stops this copy; downloadAPK clears it when the next download starts.
                        canceled = true
                        openAPKFile()
                        break
                    }
                    // Throttles updates: with next at 5, a progress of 7 notifies and moves next
                    // to 12, so values 8 to 11 are skipped.
                    if (progress >= nextNotifyProgress) {
                        nextNotifyProgress = progress + 5
                        mBuilder.setProgress(100, progress, false)
                        mBuilder.setContentText("已下载完成" + progress + "%")
                        mNotificationManager.notify(notifyId, mBuilder.build())
                    }
                }
                outputStream.flush()
            } finally {
                // Both streams are closed even when the loop breaks early or a write throws.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            // Reported by downloadAPK as a failed download
            throw e
        }
    }

    /**
     * 下载完成后设置进度条显示完成
     */
    private fun showIntentApkNotify() {
        //在取消进度条之前设置通知点击事件
        mBuilder.setAutoCancel(true)
                .setContentTitle("示例教师端")
                .setContentText("下载完成，点击安装")
                .setTicker("")
                .setProgress(100, 100, false)

        // Builds the install intent that the finished notification launches when the user taps it.
        val apkIntent = Intent(Intent.ACTION_VIEW)
        val saveFile = File(saveFileName)
        val apkUri: Uri
        // On Android N and later, file URIs cannot be shared across apps, so a content URI from
        // the app's FileProvider is used with read permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数二:fileprovider authority,此处使用包名+".fileprovider"即(xxx.xxx.fileprovider),需要和清单文件中的参数一致不然安装不了apk,xxx.xxx为包名
            apkUri = FileProvider.getUriForFile(mActivity,
                   ContextUtil.getPackageName() + ".fileprovider",
                    saveFile)
            apkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            apkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            apkIntent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive")
            apkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // FLAG_UPDATE_CURRENT lets this intent replace the placeholder set by initNotify on the
        // same builder.
        val contextIntent = PendingIntent.getActivity(mActivity, 0, apkIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        mBuilder.setContentIntent(contextIntent)

        //再下载完成之后重新显示通知栏，样式与下载中样式一致
        mNotificationManager.notify(notifyId, mBuilder.build())
    }

    /**
     * 显示通知栏
     */
    private fun showProgressNotify() {
        // The channel must exist before notifying on Android O and later, so initNotify runs
        // before the first notify.
        initNotify()
        mBuilder.setContentTitle("示例教师端")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentText("示例教师端更新下载")
                .setTicker("ticker")
        // The bar is indeterminate until the copy loop posts its first percentage.
        mBuilder.setProgress(100, progress, true)
        mNotificationManager.notify(notifyId, mBuilder.build())
    }

    private fun initNotify() {
        // 创建通知渠道

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id matches the one given to the builder; a mismatch would leave the
            // notifications unposted on Android O and later.
            val notificationChannel = NotificationChannel("channel_download",
                    "下载消息",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.setShowBadge(false)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }


        // An empty intent serves as a placeholder tap action until showIntentApkNotify replaces
        // it.
        val pendingIntent = PendingIntent.getActivity(mActivity,1,Intent(),0)
        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDefaults(0)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_logo)
    }

    /**
     * 打开并安装文件
     */
    fun openAPKFile() {
        // Clears every notification of the app and, on Android O and later, deletes the download
        // channel; initNotify creates it again on the next download.
        var apkFile: File? = null
        try {
            mNotificationManager.cancelAll()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.deleteNotificationChannel("channel_download")
            }

            if (!TextUtils.isEmpty(saveFileName)) {
                // The path is a plain file path, so parsing it as a Uri returns the same path; a
                // null path ends the method.
                apkFile = File(Uri.parse(saveFileName).path ?: return)
            }
            if (apkFile == null) return
            // Checks the signature again here, since openAPKFile is public; a mismatching file is
            // deleted instead of installed.
            if (!hasSameSignature(apkFile)) {
                apkFile.delete()
                return
            }
            val install = Intent(Intent.ACTION_VIEW)
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            //判断版本大于等于7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //对N以上的版本的获取路径的改变
                install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val contentUri = FileProvider.getUriForFile(mActivity, ContextUtil.getPackageName() + ".fileprovider", apkFile)
                install.setDataAndType(contentUri, "application/vnd.android.package-archive")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without permission to install unknown apps, the user is sent to the settings
                    // page and the installer is not started in this call.
                    val hasInstallPermission = mActivity.packageManager.canRequestPackageInstalls()
                    if (!hasInstallPermission) {
                        startInstallPermissionSettingActivity()
                        return
                    }
                }
            } else {
                install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
            }
            mActivity.startActivity(install)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    private fun hasSameSignature(apkFile: File): Boolean {
        return try {
            val pm = mActivity.packageManager
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != mActivity.packageName) return false
            val installed = pm.getPackageInfo(mActivity.packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures ?: return false
            val installedSigs = installed.signatures ?: return false
            // Comparing sets ignores the order of the signatures but requires the exact same
            // members.
            archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
        } catch (e: Exception) {
            false
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity() {
        // Opens the unknown-sources setting for this package; the result comes back to the
        // activity under installPermissionRequestCode.
        val packageURI = Uri.parse("package:"+ContextUtil.getPackageName())
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        mActivity.startActivityForResult(intent, Activity.installPermissionRequestCode)
    }

}
