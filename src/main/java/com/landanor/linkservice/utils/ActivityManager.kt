/*
 * Keeps one shared stack of open activities so screens can be closed in bulk. Activities register
 * with addActivity and leave through removeActivity or finishActivity, and the finish-all methods
 * close whatever is still tracked.
 */
package com.landanor.linkservice.utils

import android.app.Activity
import java.util.Stack

class ActivityManager private constructor() {
    private val activities = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun finishActivity(activity: Activity) {
        activities.remove(activity)
        activity.finish()
    }

    fun finishAllActivity() {
        for (activity in activities) {
            activity.finish()
        }
        activities.clear()
    }

    fun finishAllActivityExceptFirst(){
        val len=activities.size
        // pop takes from the top of the stack, so the loop finishes the newest size-1 entries and
        // keeps the bottom one; for example, with 3 tracked it finishes the last two added.
        for (i in 1 until  len){
            val activity=activities.pop()
            activity.finish()
        }
    }

    fun isFirstActivity():Boolean{
        return activities.size==1
    }



    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    companion object {

        private var instance: ActivityManager? = null

        /**
         * The instance is created on the first call and returned by every later call.
         */
        fun instance(): ActivityManager {
            if (instance == null) {
                instance = ActivityManager()
            }
            return instance!!
        }
    }
}
