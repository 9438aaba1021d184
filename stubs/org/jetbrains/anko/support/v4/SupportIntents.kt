// Stand-in for anko-support-v4's Fragment.startActivity (org.jetbrains.anko.support.v4), which no registry serves here: only the members this app calls, on an androidx Fragment.
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T] from this fragment's activity, putting each pair into the Intent as an extra. */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)
}
