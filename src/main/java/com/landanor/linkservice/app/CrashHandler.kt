package com.landanor.linkservice.app

/**
 * Hands each crash on to the handler that was the default when this was installed (the analytics
 * catcher's, then the system's, which ends the process).
 */
object CrashHandler : Thread.UncaughtExceptionHandler {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        // TODO: 采集数据
        e.printStackTrace()
        previous?.uncaughtException(t, e)
    }
}
