// Stand-in for Anko's dialog helpers (org.jetbrains.anko), which no registry serves here: only the members this app calls.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

interface AlertBuilder<out D : DialogInterface> {
    var isCancelable: Boolean

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit)

    fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit)

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit)

    fun show(): D
}

fun Context.alert(message: CharSequence, title: CharSequence? = null): AlertBuilder<DialogInterface> {
    val builder = AppCompatAlertBuilder(this)
    builder.setMessage(message)
    if (title != null) builder.setTitle(title)
    return builder
}

/** Builds an androidx AlertDialog, so the dialog themes itself like the AppCompat activity showing it. */
private class AppCompatAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(context)

    override var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}
