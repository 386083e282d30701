/*
 * Converts an OkHttp Response to a JSONObject, throwing WKHttpException with the status code and
 * message for any non-2xx response.
 */
package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.exception.WKHttpException
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

fun Response.toJSONObject(): JSONObject {
    if (!isSuccessful) {
        body?.close()
        throw WKHttpException(code, message)
    }
    val text = body?.string() ?: ""
    Timber.i(text)
    return JSONObject(text)
}
