// Stand-in for the camera library's JCameraListener (com.cjt2325.cameralibrary.listener), which no registry serves here: only the members this app calls.
package com.cjt2325.cameralibrary.listener

import android.graphics.Bitmap

/** Receives what the camera view captured. */
interface JCameraListener {
    fun captureSuccess(bitmap: Bitmap?)

    fun recordSuccess(url: String?, firstFrame: Bitmap?)
}
