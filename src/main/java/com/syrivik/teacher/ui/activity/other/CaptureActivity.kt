/*
 * Opens a camera view for taking one photo, after asking for camera permission, and passes the
 * result to other screens through the EventBus. If permission is refused, the screen closes at
 * once. A captured bitmap is saved to the system gallery, its URI is posted as a UriWrapper, and
 * then the screen finishes. Every destruction posts a Reserved event, so listeners hear from this
 * screen whether or not a photo was taken.
 */
package com.syrivik.teacher.ui.activity.other

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.syrivik.teacher.R
import app.common.Reserved
import app.common.UriWrapper
import com.syrivik.teacher.base.Activity
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.tbruyelle.rxpermissions2.RxPermissions
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.activity_capture.*

/**
 *通过相机控件拍摄一个图片文件，保存到系统相册
 * */
@SuppressLint("CheckResult")
class CaptureActivity : Activity() {

    override fun getContentLayoutId(): Int = R.layout.activity_capture

    override fun initBefore() {
        // The answer arrives later through the subscription. Only a refusal acts on it, by showing
        // a message and closing the screen.
        RxPermissions(this).request(Manifest.permission.CAMERA).subscribe {
            if (!it) {
                Toast.makeText(this, "无拍照权限 :(", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun initWindows() {
        ImmersionBar.with(this).transparentBar().also { ImmersionBar.setFitsSystemWindows(this) }.init()
    }

    override fun initWidget() {
        super.initWidget()
        jcameraview.setFeatures(257)
    }

    override fun setListener() {
        // The left button closes the screen without a photo, and onDestroy still posts Reserved.
        jcameraview.setLeftClickListener { finish() }
        jcameraview.setJCameraLisenter(object : JCameraListener {
            override fun recordSuccess(url: String?, firstFrame: Bitmap?) {

            }

            override fun captureSuccess(bitmap: Bitmap?) {
                // insertImage saves the bitmap to the system gallery and returns the new entry's
                // content URI string, or null when saving fails. The URI is posted wrapped so the
                // caller receives the photo; a failure is shown, and onDestroy's Reserved answers.
                val url = MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null)?.let { Uri.parse(it) }
                if (url != null) EventBus.getDefault().post(UriWrapper(url))
                else Toast.makeText(this@CaptureActivity, "照片保存失败", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The camera view is resumed and paused together with the activity, so it runs only while
        // the screen is in the foreground.
        jcameraview.onResume()
    }

    override fun onPause() {
        super.onPause()
        jcameraview.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().post(Reserved())
    }

}
