// Stand-in for Anko's dialog helpers (org.jetbrains.anko), which no registry serves here: only the members this app calls.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

fun Context.alert(message: CharSequence, title: CharSequence? = null) = AlertBuilder(this, message, title)

/** Builds an androidx AlertDialog, so the dialog themes itself like the AppCompat activity showing it. */
class AlertBuilder(context: Context, message: CharSequence, title: CharSequence?) {
    private val builder = AlertDialog.Builder(context).setMessage(message).apply { if (title != null) setTitle(title) }

    var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    // Returns an androidx dialog. Anko's default builder gives a platform android.app.AlertDialog.
    fun show(): AlertDialog = builder.show()
}
