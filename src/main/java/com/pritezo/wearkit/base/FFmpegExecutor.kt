/*
 * Runs an FFmpeg command line through whichever FFmpegKit library is on the classpath, found by
 * reflection on first use. getExecutor tries three package names in a fixed order. It wraps the
 * first one that has a static execute(String) and a ReturnCode.isSuccess method in a
 * ReflectiveFFmpegExecutor, then caches it for the process. setDelegate replaces the cached
 * instance directly, for example with a test double.
 */
package com.pritezo.wearkit.base

import java.io.IOException
import timber.log.Timber

/**
 * Abstraction over the FFmpegKit publications, which are loaded by reflection.
 * **Only one FFmpeg-kit native stack should be linked.**
 */
internal fun interface FFmpegExecutor {
    /**
     * Throws IOException when the command cannot be run or does not succeed.
     */
    @Throws(IOException::class)
    fun execute(command: String)

    companion object {
        // Volatile, so the unlocked fast-path read in getExecutor sees an instance published by
        // another thread.
        @Volatile
        private var cachedExecutor: FFmpegExecutor? = null

        @JvmStatic
        @Throws(IOException::class)
        fun getExecutor(): FFmpegExecutor {
            cachedExecutor?.let { return it }
            synchronized(this) {
                // Checked again under the lock, so two racing callers run detection only once.
                cachedExecutor?.let { return it }
                // A failed detection is not cached, so a later call tries again.
                val detected = detectExecutor()
                    ?: throw IOException(
                        "No FFmpeg implementation found. " +
                            "Prefer com.antonkarpenko:ffmpeg-kit-min-gpl:2.1.0, " +
                            "or ai.instavision:ffmpegkit:2025.08.21, " +
                            "or com.arthenica:ffmpeg-kit-min (do not mix multiple FFmpeg native libs).",
                    )
                cachedExecutor = detected
                return detected
            }
        }

        @JvmStatic
        fun setDelegate(delegate: FFmpegExecutor) {
            // Set without the lock; a delegate set before the first getExecutor call prevents
            // detection entirely.
            cachedExecutor = delegate
        }

        private fun tryLoadKit(
            kitClassName: String,
            returnCodeClassName: String,
        ): FFmpegExecutor? {
            return try {
                val kitClazz = Class.forName(kitClassName)
                val returnCodeClazz = Class.forName(returnCodeClassName)
                val execute = kitClazz.getMethod("execute", String::class.java)
                // isSuccess is looked up as a method taking a ReturnCode, which the executor later
                // calls with a null receiver, as a static method.
                val isSuccess = returnCodeClazz.getMethod("isSuccess", returnCodeClazz)
                ReflectiveFFmpegExecutor(execute, isSuccess)
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: NoClassDefFoundError) {
                null
            } catch (e: NoSuchMethodException) {
                Timber.w(e, "FFmpegExecutor: incompatible API for %s", kitClassName)
                null
            }
        }

        private fun detectExecutor(): FFmpegExecutor? {
            // Prefer com.antonkarpenko ffmpeg-kit-min-gpl, then instavision, then arthenica.
            tryLoadKit(
                "com.antonkarpenko.ffmpegkit.FFmpegKit",
                "com.antonkarpenko.ffmpegkit.ReturnCode",
            )?.let {
                Timber.i("FFmpegExecutor: using com.antonkarpenko.ffmpegkit")
                return it
            }
            tryLoadKit(
                "ai.instavision.ffmpegkit.FFmpegKit",
                "ai.instavision.ffmpegkit.ReturnCode",
            )?.let {
                Timber.i("FFmpegExecutor: using ai.instavision.ffmpegkit")
                return it
            }
            tryLoadKit(
                "com.arthenica.ffmpegkit.FFmpegKit",
                "com.arthenica.ffmpegkit.ReturnCode",
            )?.let {
                Timber.i("FFmpegExecutor: using com.arthenica.ffmpegkit")
                return it
            }
            return null
        }
    }
}
