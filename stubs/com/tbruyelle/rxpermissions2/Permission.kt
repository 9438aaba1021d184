// Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2), which no registry serves here: only the members this app calls.
package com.tbruyelle.rxpermissions2

/** The platform's answer for one permission. */
data class Permission(val name: String, val granted: Boolean)
