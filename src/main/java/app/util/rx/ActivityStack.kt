/*
 * Holds a process-wide list of activities that callers register and unregister, and can finish one
 * by its index or finish all of them.
 */
package app.util.rx

import android.app.Activity
import kotlin.system.exitProcess

object ActivityStack {
    val activities = mutableListOf<Activity>()

    val activityCount: Int
        get() = activities.count()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishActivity(pos: Int) {
        activities[pos].finish()
        activities.removeAt(pos)
    }

    /**
     * This is the most recently added activity, and reading it throws when the list is empty.
     */
    val topActivity: Activity
        get() = activities[activities.count() - 1]

    fun finishAll() {
        for (activity in activities) activity.finish()
        exitProcess(0)
    }
}
