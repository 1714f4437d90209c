/*
 * Builds one Retrofit service when AppClient is first used, and builds multipart file parts for
 * uploads. The init block configures an OkHttp client with three interceptors and timeouts, then
 * gives it to Retrofit with Gson conversion and RxJava2 call adapters, so apiStore methods can
 * return RxJava2 types.
 */
package com.landanor.linkservice.retrofit

import com.landanor.linkservice.utils.Utils
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

object AppClient {
    val apiStore: ApiStore

    init {
        val okHttpClientBuilder = OkHttpClient.Builder()
        okHttpClientBuilder.addInterceptor(ServerSetting.interceptor)
        /*
        *
        * 日志拦截
        * */
        val logging = HttpLoggingInterceptor(OkHttpLogger)
        // NONE level keeps request and response bodies, including multipart uploads, out of the log.
        logging.level = HttpLoggingInterceptor.Level.NONE
        okHttpClientBuilder.addInterceptor(logging)

        // Added after the logging interceptor, so the logger sees each request before these auth
        // headers are attached.
        okHttpClientBuilder.addInterceptor(HeaderInterceptor())

        //设置超时.
        okHttpClientBuilder.readTimeout(60, TimeUnit.SECONDS)
        // Connecting may take up to 10 seconds, while each read or write may wait up to 60.
        okHttpClientBuilder.connectTimeout(10, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(60, TimeUnit.SECONDS)


        val okHttpClient = okHttpClientBuilder.build()
        val builder =
                Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)


        val retrofit = builder.build()

        apiStore = retrofit.create(ApiStore::class.java)

    }

    /**
     * This is to provide the file
     * information in the multi part format
     *
     * @param partName
     * @param fileUri
     */
    fun prepareFilePart(partName: String,fileUri:String?): MultipartBody.Part {
        val file = File(fileUri)
        // The MIME type is guessed from the file name, which is also sent as the part's filename.
        val requestFile = RequestBody.create(
            Utils.guessMimeType(file.name),
            file
        )
        return MultipartBody.Part.createFormData(
            partName, file.name, requestFile
        )
    }
}
