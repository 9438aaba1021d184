// Stand-in for the camera library's ClickListener (com.cjt2325.cameralibrary.listener), which no registry serves here: only the members this app calls.
package com.cjt2325.cameralibrary.listener

/** Called when a control of the camera view is clicked. */
fun interface ClickListener {
    fun onClick()
}
