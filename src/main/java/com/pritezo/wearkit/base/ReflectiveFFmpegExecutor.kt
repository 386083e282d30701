/*
 * Adapts a detected FFmpegKit to FFmpegExecutor by calling its static execute and
 * ReturnCode.isSuccess methods through reflection and turning each failure into an IOException.
 */
package com.pritezo.wearkit.base

import java.io.IOException
import java.lang.reflect.Method
import timber.log.Timber

internal class ReflectiveFFmpegExecutor(
    private val executeMethod: Method,
    private val isSuccessMethod: Method,
) : FFmpegExecutor {

    /**
     * Calls a no-argument method by name; a missing method gives null quietly, while other
     * failures are logged and also give null.
     */
    private fun Any.invokeGetter(name: String): Any? {
        return try {
            javaClass.getMethod(name).invoke(this)
        } catch (e: NoSuchMethodException) {
            null
        } catch (e: Exception) {
            Timber.w(e, "FFmpegExecutor: invoke %s failed", name)
            null
        }
    }

    @Throws(IOException::class)
    override fun execute(command: String) {
        val session = try {
            executeMethod.invoke(null, command) ?: throw IOException("FFmpeg execute returned null session")
        } catch (e: Exception) {
            throw IOException("FFmpeg execute failed to invoke", e)
        }

        val returnCode = session.invokeGetter("getReturnCode")
        val ok = try {
            // Only a Boolean true counts as success.
            isSuccessMethod.invoke(null, returnCode) == true
        } catch (e: Exception) {
            throw IOException("FFmpeg failed to read ReturnCode", e)
        }
        if (!ok) {
            // Logs are added when the session exposes them; otherwise the message ends with an
            // empty logs field.
            val logs = session.invokeGetter("getAllLogsAsString")?.toString().orEmpty()
            throw IOException("FFmpeg failed: rc=$returnCode, logs=$logs")
        }
    }
}
