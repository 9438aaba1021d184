package app.net

import app.common.AccountTracker
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object Network {

    /**
     * The base URL is the setting teacher.api.baseUrl (a system property), unset https://api.example.
     * A getter, so each access builds a new OkHttpClient and Retrofit; clients are not shared
     * between calls.
     */
    private val retrofit: Retrofit
        get() {
            val client = OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()

            return Retrofit.Builder()
                .baseUrl(System.getProperty("teacher.api.baseUrl", "https://api.example"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

    /**
     * Every call creates a fresh service proxy over a freshly built client.
     */
    fun remote(): RemoteService = retrofit.create(RemoteService::class.java)

    /**
     * Adds the JSON headers and the session id to every request.
     */
    internal object HeaderInterceptor : Interceptor {
        // The session id is read on every request, so a login or logout takes effect on the next
        // call.
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()

            val builder = original.newBuilder()
            builder.addHeader("Content-Type", "application/json")
            builder.addHeader("Accept", "application/json")
            val sid = AccountTracker.getSid()
            // With no session id the header is still sent, with an empty value.
            builder.addHeader("sid", sid)

            return chain.proceed(builder.build())
        }
    }
}
