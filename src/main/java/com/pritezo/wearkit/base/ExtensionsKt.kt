/*
 * Collects small helpers used across the module: byte arrays kept in SharedPreferences as hex
 * strings, plus a change stream for them, locale and free-space checks, JSON mapping, RxJava error
 * mapping, MD5 hashing and charset conversion. The helpers do not depend on each other.
 * getByteArray and putByteArray must agree on the hex format, which both take from BytesUtil.
 * EMPTY_BYTES is emitted in the change stream when a value is missing.
 */
package com.pritezo.wearkit.base

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import com.pritezo.wearkit.base.rx.CompletableErrorMapper
import com.pritezo.wearkit.base.rx.ObservableErrorMapper
import com.pritezo.wearkit.base.rx.SingleErrorMapper
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

const val DEFAULT_BATCH_SIZE = 20

/**
 * Adds 3 to a batch size, and mtu2batchSize subtracts it again, so 20 becomes 23 and then 20.
 */
fun Int.batchSize2Mtu(): Int {
    return this + 3
}

fun Int.mtu2batchSize(): Int {
    return this - 3
}

internal val EMPTY_BYTES = ByteArray(0)

/**
 * Decodes a value that putByteArray stored as hex text; an absent key gives null rather than an
 * empty array.
 */
fun SharedPreferences.getByteArray(key: String): ByteArray? {
    val text = getString(key, null)
    return if (text == null) {
        null
    } else {
        BytesUtil.internalHexStr2Bytes(text)
    }
}

/**
 * A null array removes the key instead of storing empty text, so getByteArray later returns null.
 * The caller still has to apply or commit the returned editor.
 */
fun SharedPreferences.Editor.putByteArray(key: String, byteArray: ByteArray?): SharedPreferences.Editor {
    if (byteArray == null) {
        remove(key)
    } else {
        putString(key, BytesUtil.internalBytes2HexStr(byteArray))
    }
    return this
}

/**
 * Emits only changes made after subscription, with no initial value, and only for this key;
 * disposing the subscription unregisters the listener.
 */
fun SharedPreferences.observeByteArrayChanged(key: String): Observable<ByteArray> {
    return Observable.create<ByteArray> { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, s ->
            if (s == key) {
                // RxJava 3 rejects null items, so a removed key is emitted as the shared empty
                // array.
                emitter.onNext(preferences.getByteArray(key) ?: EMPTY_BYTES)
            }
        }
        registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable { unregisterOnSharedPreferenceChangeListener(listener) }
    }
}

fun List<Int>.getOrZero(index: Int): Int {
    return getOrNull(index) ?: 0
}

fun Context.getSystemLocale(): Locale {
    return resources.configuration.locales[0]
}

/**
 * Treats Chinese as simplified unless it is marked otherwise. zh_CN_#Hans and a bare zh give true,
 * zh_TW_#Hant and zh_TW give false, and zh_SG_#Hans gives true through the script check. Any other
 * language gives false.
 */
fun Locale.isZhrCN(): Boolean {
    if (language == Locale.CHINESE.language) {
        val string = toString()
        return if (string.contains("Hans", ignoreCase = true)) {
            true
        } else if (string.contains("Hant", ignoreCase = true)) {
            false
        } else if (country.isNullOrEmpty()) {
            true
        } else {
            country.uppercase(Locale.US) == "CN"
        }
    }
    return false
}

/**
 * Returns false when StatFs cannot be built for this path. For example, 10,000 free blocks of
 * 4,096 bytes is about 39.1 MB, which is above the default 20, so the result is true. The
 * comparison is strict, so exactly 20 MB fails.
 */
fun File.hasAvailableSpace(requiredMB: Int = 20): Boolean {
    val payPath = try {
        StatFs(absolutePath)
    } catch (e: Exception) {
        Timber.w(e)
        null
    } ?: return false
    val blockSize = payPath.blockSizeLong
    // number of blocks available to the app
    val availableBlocks = payPath.availableBlocksLong
    // remaining capacity in MB
    val availableSize = availableBlocks * blockSize / 1024f / 1024f
    return availableSize > requiredMB
}

/**
 * Throws JSONException when an element is not an object; the list is sized to the array length
 * before the loop.
 */
@Throws(JSONException::class)
fun <T> JSONArray.mapObj(transform: ((JSONObject) -> T)): List<T> {
    val list = ArrayList<T>(length())
    for (i in 0 until length()) {
        list.add(transform(getJSONObject(i)))
    }
    return list
}

//=============================================================================
fun Completable.mapError(function: Function<in Throwable, out Throwable>): Completable {
    // Each mapError wraps the source in its mapper operator and routes it through onAssembly, so
    // any installed assembly hook sees it as it sees built-in operators.
    return RxJavaPlugins.onAssembly(CompletableErrorMapper(this, function))
}

fun <T : Any> Single<T>.mapError(function: Function<in Throwable, out Throwable>): Single<T> {
    return RxJavaPlugins.onAssembly(SingleErrorMapper(this, function))
}

fun <T : Any> Observable<T>.mapError(function: Function<in Throwable, out Throwable>): Observable<T> {
    return RxJavaPlugins.onAssembly(ObservableErrorMapper(this, function))
}

//=============================================================================
fun String.toMD5(): String {
    // Hashes the UTF-8 bytes and returns 32 lowercase hex digits; if MD5 is unavailable it logs
    // the error and returns the input string unchanged.
    try {
        val instance = MessageDigest.getInstance("MD5")
        instance.update(toByteArray())
        val digest = instance.digest()
        val sb = StringBuilder()
        var short: Short
        for (b in digest) {
            short = b.toShort()
            // Shifts signed bytes into 0..255, so -1 becomes 255 and prints ff; values under 16
            // get a leading zero, so 5 prints 05.
            if (short < 0) {
                short = (short + 256).toShort()
            }
            if (short < 16) {
                sb.append("0")
            }
            sb.append(Integer.toHexString(short.toInt()))
        }
        return sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        Timber.w(e)
    }
    return this
}

/**
 * Returns the raw 16-byte digest, or null when MD5 is unavailable.
 */
fun ByteArray.toMD5(): ByteArray? {
    try {
        val instance = MessageDigest.getInstance("MD5")
        instance.update(this)
        return instance.digest()
    } catch (e: NoSuchAlgorithmException) {
        Timber.w(e)
    }
    return null
}

//=============================================================================
fun InputStream.encodingTo(dst: File, from: Charset, to: Charset) {
    // Decodes the stream with from and writes it into dst with to, overwriting dst; use closes
    // both sides, including this stream through its reader.
    InputStreamReader(this, from).buffered().use { reader ->
        OutputStreamWriter(dst.outputStream(), to).buffered().use { writer ->
            reader.copyTo(writer)
        }
    }
}

fun File.encodingTo(dst: File, from: Charset, to: Charset) {
    // Opens this file and delegates, leaving the stream version to close the opened stream.
    inputStream().encodingTo(dst, from, to)
}
