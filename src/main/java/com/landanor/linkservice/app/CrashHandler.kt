package com.landanor.linkservice.app

object CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        // TODO: 采集数据
        e.printStackTrace()
    }
}
