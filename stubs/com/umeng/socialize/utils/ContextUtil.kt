// Stand-in for Umeng share's ContextUtil (com.umeng.socialize.utils), which no registry serves here: only the members this app calls.
package com.umeng.socialize.utils

import android.app.Application

object ContextUtil {
    /** The package of the running application, read from the platform's current Application. */
    fun getPackageName(): String {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Application
            ?: throw IllegalStateException("No running Application")
        return application.packageName
    }
}
