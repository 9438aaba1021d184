// Stand-in for SuperTextView (com.coorchice.library), which no registry serves here: a plain AppCompat text view that layouts can inflate.
package com.coorchice.library

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * This draws no corners or strokes, unlike the library's view.
 */
class SuperTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
