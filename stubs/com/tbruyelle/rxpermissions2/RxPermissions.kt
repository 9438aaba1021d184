// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves here: only the members this app calls.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

/**
 * Asks the platform for runtime permissions. Permissions already held answer at once; the others
 * go through a headless fragment on the activity. Subscribe on the main thread: the request is made
 * when subscribed.
 */
class RxPermissions private constructor(private val host: () -> FragmentActivity) {

    constructor(activity: FragmentActivity) : this({ activity })

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /** Emits once: true only when every permission is granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        requestEach(*permissions).all { it.granted }.toObservable()

    /** Emits one [Permission] for each requested permission. */
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.defer {
        val (held, missing) = permissions.partition { isGranted(it) }
        val granted = Observable.fromIterable(held.map { Permission(it, true) })
        if (missing.isEmpty()) granted else granted.concatWith(requestFragment().ask(missing))
    }

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(host(), permission) == PackageManager.PERMISSION_GRANTED

    private fun requestFragment(): PermissionRequestFragment {
        val fragmentManager = host().supportFragmentManager
        val existing = fragmentManager.findFragmentByTag(FRAGMENT_TAG) as? PermissionRequestFragment
        if (existing != null) return existing
        val fragment = PermissionRequestFragment()
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow()
        return fragment
    }

    private companion object {
        const val FRAGMENT_TAG = "com.tbruyelle.rxpermissions2.RxPermissions"
    }
}
