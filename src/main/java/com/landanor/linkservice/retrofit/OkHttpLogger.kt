/*
 * Forwards each HTTP log line to Logcat at debug level, tagged OkHttp.
 */
package com.landanor.linkservice.retrofit

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.d("OkHttp",message)
    }

}
