/*
 * Operator extensions let Size and SizeF be destructured, as in val (w, h) = size, yielding Int
 * for Size and Float for SizeF; each is inlined and needs API 21.
 */
package app.util.compat

import android.util.Size
import android.util.SizeF

/**
 * 为 Size / SizeF 提供解构声明支持：component1 为宽，component2 为高。
 */
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
inline operator fun Size.component1(): Int {
    return width
}

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
inline operator fun Size.component2(): Int {
    return height
}

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
inline operator fun SizeF.component1(): Float {
    return width
}

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
inline operator fun SizeF.component2(): Float {
    return height
}
