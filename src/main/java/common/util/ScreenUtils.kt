/*
 * Looks up the platform dimension named status_bar_height and returns its size in pixels, or 0
 * when the platform has no such resource.
 */
package common.util

import android.content.Context

object ScreenUtils {
    /**
     * 状态栏高度（px），取不到时为 0
     */
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
