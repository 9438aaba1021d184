// Stand-in for Anko's toast, sp and find helpers (org.jetbrains.anko), which no registry serves here: only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Toast

/** Shows [message] in a short toast. */
fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

/** Converts [value] scaled pixels to pixels, following the user's font scale. */
fun View.sp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).toInt()

/** Finds the view with [id] in this activity's content, failing clearly when the layout lacks it. */
inline fun <reified T : View> Activity.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id in ${javaClass.simpleName}")
