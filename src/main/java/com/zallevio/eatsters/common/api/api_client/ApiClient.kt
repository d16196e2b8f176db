/*
 * Builds the single Retrofit client for EatsterApiService and hands it out through eatsterAPI. The
 * first eatsterAPI call creates the service lazily, which loads the stored user into the shared
 * user field; the header interceptor reads that field on every request, so assigning user later
 * changes the Authorization header. Calls are adapted to ApiCall or RxJava types, and callbacks
 * share one cached thread pool.
 */
package com.zallevio.eatsters.common.api.api_client

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.utils.ApiCallAdapterFactory
import com.zallevio.eatsters.common.model.User
import com.zallevio.eatsters.common.util.BuildConfigHelper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Read on each request; while null, no Authorization header is sent.
     */
    var user: User? = null

    private val apiInterface : EatsterApiService by lazy {
        getApiClient().create(EatsterApiService::class.java)
    }

    /**
     * Each call builds a fresh Retrofit and reloads user from preferences; only the lazy service
     * keeps one instance.
     */
    internal fun getApiClient() : Retrofit {
        return getClient(BuildConfigHelper.URL)
    }

    private fun getClient(baseUrl: String): Retrofit {

        user = DependencyProvider.preferences().getUser()

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        val executorService = Executors.newCachedThreadPool()

        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(ApiCallAdapterFactory.create(executorService))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(executorService)
                .client(provideOkHttpClient())
                .build()
    }

    fun provideOkHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor()

        // Request and response bodies hold order and payment data: a release build logs none.
        logging.setLevel(if (BuildConfigHelper.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)

        // Interceptors run in the order added, so the logger sees each request before the headers
        // and language parameter below are attached.
        return OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
                        val request = chain.request().newBuilder()

                        user?.let {
                            request.addHeader("Authorization", it.getToken())
                        }
                        request.addHeader("x-client-version", BuildConfigHelper.VERSION_NAME)
                        request.addHeader("x-client-build", BuildConfigHelper.VERSION_CODE.toString())
                        request.addHeader("x-client-platform", "android")

                        // Only GET requests get the language parameter: a GET to
                        // v3/categories?lat=1 becomes v3/categories?lat=1&language= followed by
                        // MyApplication.languageCode, while other methods keep their URL.
                        if (chain.request().method() == "GET") {
                            val url = chain.request()
                                    .url()
                                    .newBuilder()
                                    .addQueryParameter("language", MyApplication.languageCode)
                                    .build()
                            request.url(url)
                        }

                        return chain.proceed(request.build())
                    }
                }).build()
    }

    fun eatsterAPI() = apiInterface
}
