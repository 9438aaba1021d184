// Stand-in for RxPermissions' headless request fragment (com.tbruyelle.rxpermissions2), which no registry serves here: it makes the platform requests for RxPermissions.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/** A fragment without a view that asks the platform for permissions and emits its answers. */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
internal class PermissionRequestFragment : Fragment() {

    private class PendingRequest(val permissions: List<String>, val emitter: ObservableEmitter<Permission>)

    private val pending = mutableMapOf<Int, PendingRequest>()
    private var nextRequestCode = 1

    /** Requests [permissions] when subscribed; emits one answer each, then completes. */
    fun ask(permissions: List<String>): Observable<Permission> = Observable.create { emitter ->
        val requestCode = nextRequestCode
        nextRequestCode = nextRequestCode % 0xFFFF + 1
        pending[requestCode] = PendingRequest(permissions, emitter)
        emitter.setCancellable { pending.remove(requestCode) }
        requestPermissions(permissions.toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = pending.remove(requestCode) ?: return
        // An interrupted request comes back with empty arrays: every permission counts as denied.
        for (name in request.permissions) {
            val index = permissions.indexOf(name)
            val granted = index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
            request.emitter.onNext(Permission(name, granted))
        }
        request.emitter.onComplete()
    }
}
