package com.landanor.linkservice.retrofit

import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * Where the app's hosts are. The system property "linkservice.server" (for example
 * http://localhost:8080) names one server that stands in for the company API, the update host, the
 * file hosts, the agreement and promotion pages and Mob's API cloud; tests and the start set it.
 * Unset, the given URLs stay.
 */
object ServerSetting {

    @JvmStatic
    fun url(given: String): String = HttpUrl.parse(given)?.let { rewrite(it).toString() } ?: given

    private fun rewrite(url: HttpUrl): HttpUrl {
        val server = System.getProperty("linkservice.server")?.let { HttpUrl.parse(it) } ?: return url
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
    }

    val interceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(rewrite(request.url())).build())
    }
}
