// Stand-in for the camera library's JCameraView (com.cjt2325.cameralibrary), which no registry serves here: a device stand-in with only the members this app calls.
package com.cjt2325.cameralibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.JCameraListener

/**
 * Stands in for a camera preview. It has a capture control (content description "capture") that
 * hands the listener a plain one-colour frame, and a left control ("back") that calls the left
 * listener. There is no camera: onResume/onPause have nothing to start or stop.
 */
class JCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val DEFAULT_FRAME_SIZE = 64
        private const val CONTROL_SIZE_DP = 64
        private const val FRAME_COLOR = Color.DKGRAY
    }

    private var leftClickListener: ClickListener? = null
    private var cameraListener: JCameraListener? = null

    init {
        setBackgroundColor(Color.BLACK)
        val size = (CONTROL_SIZE_DP * resources.displayMetrics.density).toInt()
        val capture = View(context).apply {
            contentDescription = "capture"
            setBackgroundColor(Color.WHITE)
            setOnClickListener { capture() }
        }
        val back = View(context).apply {
            contentDescription = "back"
            setOnClickListener { leftClickListener?.onClick() }
        }
        addView(capture, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        addView(back, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.START))
    }

    /** Sets which captures the controls offer; this stand-in captures stills whatever [state] asks. */
    fun setFeatures(state: Int) {}

    fun setLeftClickListener(listener: ClickListener) {
        leftClickListener = listener
    }

    fun setJCameraLisenter(listener: JCameraListener) {
        cameraListener = listener
    }

    /**
     * This does nothing here. The library's view opens the camera and starts the preview on
     * resume.
     */
    fun onResume() {}

    fun onPause() {}

    private fun capture() {
        val frameWidth = if (width > 0) width else DEFAULT_FRAME_SIZE
        val frameHeight = if (height > 0) height else DEFAULT_FRAME_SIZE
        val frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        frame.eraseColor(FRAME_COLOR)
        cameraListener?.captureSuccess(frame)
    }
}
