package com.pritezo.wearkit.base.io

import android.content.Context
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Small OkHttp requests as Singles. [timeoutSeconds] of 0 keeps OkHttp's default timeouts.
 */
class OkHttpUtil(private val context: Context, private val timeoutSeconds: Int) {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            if (timeoutSeconds > 0) {
                connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            }
        }.build()
    }

    /** POSTs [body] as JSON, or an empty body; emits the response, which the caller reads and closes. */
    @JvmOverloads
    fun rxPost(url: String, body: JSONObject? = null): Single<Response> = Single.fromCallable {
        val content = (body?.toString() ?: "").toRequestBody(JSON)
        client.newCall(Request.Builder().url(url).post(content).build()).execute()
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
