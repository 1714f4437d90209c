/*
 * Adds app identity headers and one credential header to every outgoing request. A logged-in user
 * sends the token under TOKEN; otherwise the device unique code goes under UNIQUECODE.
 */
package com.landanor.linkservice.retrofit

import android.util.Log
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.app.MyApplication
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Header Interceptor
 * 头拦截器
 *
 */

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()


        val context = MyApplication.context!!

        // The pair holds the header value first and its name second.
        val tockenAndKey = if (AuthManager.isLogin(context)) {
            val token  = AuthManager.getUserInfo(MyApplication.context!!).token
            Pair<String,String>(token,"TOKEN")
        }else{
            val uniqueCode  = AuthManager.getUniqueCode(MyApplication.context!!)
            Pair<String,String>(uniqueCode,"UNIQUECODE")
        }

        val requestBuilder = original.newBuilder()
            .header("SX-APP-VERSION", "20180518")
            .header("SX-APP-NAME", "SX-B")
            .header(tockenAndKey.second,tockenAndKey.first)

        val request = requestBuilder.build()


        //Header调试打印, 凭证值不打印
        Log.v("OkHttp", request.headers().newBuilder().set(tockenAndKey.second, "***").build().toString())

        return chain.proceed(request)
    }

    companion object
}
