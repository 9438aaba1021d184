// Stand-in for Anko's AnkoInternals (org.jetbrains.anko.internals), which no registry serves here: only the members this app calls.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent

object AnkoInternals {
    /** Starts [activity] from [ctx] with [params] as Intent extras (the app passes String and Boolean values). */
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            // Unlike Anko, null and any type but String or Boolean throw here.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Extra \"$key\" has unsupported type ${value?.javaClass?.name}")
            }
        }
        // Outside an activity there is no task to join, so the platform asks for a new one.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
