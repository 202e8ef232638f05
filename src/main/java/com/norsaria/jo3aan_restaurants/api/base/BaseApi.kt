/*
 * Builds Retrofit service implementations that all use one base URL. create() makes a lenient Gson
 * and an OkHttp client from the shared builder with the logger attached. The client follows
 * redirects and has 10-second read and connect timeouts. It adds an RxJava2 call adapter and
 * returns an implementation of the requested interface T.
 */
package com.norsaria.jo3aan_restaurants.api.base

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object BaseApi {
    /**
     * The server every call goes to; the system property "api.url" points it elsewhere (for
     * example at a server on this machine).
     */
    var url: String = System.getProperty("api.url") ?: "https://tr.backend.example/api/"
    /**
     * A constant, so the "api.url" property does not change it the way it changes url.
     */
    const val urlWebsite = "https://tr.backend.example"

    /**
     * Inline with a reified T so that T::class.java can be read when the function runs. The url is
     * read on each call, so a changed url only affects services created afterwards.
     */
    inline fun <reified T> create(): T {
        val gson = GsonBuilder()
            .setLenient()
            .create()

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient.addInterceptor(logger)
                    .followRedirects(true)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        retrofit
            .responseBodyConverter<Error>(Error::class.java,
                arrayOf(BaseApiCreateAnnotation())
            )

        return retrofit.create(T::class.java)
    }

    val httpClient = OkHttpClient.Builder()
    val logger: HttpLoggingInterceptor
        get() = HttpLoggingInterceptor()
}
