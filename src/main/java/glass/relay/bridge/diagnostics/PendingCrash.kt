/*
 * Turns a crash into a record that can be stored as JSON text and read back later. of() builds it
 * from a Throwable through CrashStack. It keeps at most FRAMES_KEPT frames and drops a screen or
 * thread name that AppEventRules does not accept as an identifier. toJson() writes the record, and
 * fromJson() rebuilds it from that text or gives null when the text can't be read.
 */
package glass.relay.bridge.diagnostics

import org.json.JSONArray
import org.json.JSONObject

/**
 * A crash recorded with the frames [CrashStack.frames] captured in the
 * process that crashed, stored as JSON until it can be sent.
 *
 * The optional fields are only written when present; [fromJson] reads an
 * absent or empty value back as null.
 */
data class PendingCrash(
    val atMs: Long,
    val exception: String,
    val frames: List<CrashStack.Frame>,
    val appVersion: String?,
    val build: String?,
    val buildId: String? = null,
    val lastScreen: String? = null,
    val thread: String? = null,
    /** What wrapped the throwable, as reported by [CrashStack.wrapper]. */
    val wrapper: String? = null,
    /** 0 = the process id is unknown; it is then left out of the JSON. */
    val pid: Int = 0
) {
    /**
     * Frames are cut to FRAMES_KEPT again here, so a record made through the constructor with,
     * say, 60 frames still writes only the first 40.
     */
    fun toJson(): String = JSONObject().apply {
        put("at", atMs)
        put("exception", exception)
        appVersion?.let { put("app_version", it) }
        build?.let { put("build", it) }
        buildId?.let { put("build_id", it) }
        lastScreen?.let { put("last_screen", it) }
        thread?.let { put("thread", it) }
        wrapper?.let { put("wrapper", it) }
        // fromJson reads a missing pid back with optInt's default of 0, so leaving it out loses
        // nothing.
        if (pid != 0) put("pid", pid)
        put(
            "frames",
            JSONArray().also { a ->
                frames.take(FRAMES_KEPT).forEach { f ->
                    a.put(
                        JSONObject().put("class", f.className).put("method", f.method).apply {
                            // A frame without a line number gets no line key, and fromJson checks
                            // has("line") to turn that back into null.
                            f.line?.let { put("line", it) }
                        }
                    )
                }
            }
        )
    }.toString()

    companion object {
        const val FRAMES_KEPT = 40

        fun of(
            error: Throwable,
            atMs: Long,
            appVersion: String?,
            build: String?,
            buildId: String? = null,
            lastScreen: String? = null,
            thread: String? = null,
            pid: Int = 0
        ): PendingCrash =
            PendingCrash(
                atMs = atMs,
                exception = CrashStack.exception(error),
                frames = CrashStack.frames(error).take(FRAMES_KEPT),
                appVersion = appVersion,
                build = build,
                buildId = buildId,
                // Only identifier-shaped names are kept.
                lastScreen = lastScreen?.takeIf { AppEventRules.isIdentifier(it) },
                thread = thread?.takeIf { AppEventRules.isIdentifier(it) },
                wrapper = CrashStack.wrapper(error),
                pid = pid
            )

        // A null text returns null at once. Any parse error, such as a missing at, exception or
        // frames key or a frame without class or method, is caught by runCatching and also gives
        // null, so one bad record never throws.
        fun fromJson(text: String?): PendingCrash? = runCatching {
            if (text == null) return@runCatching null
            val o = JSONObject(text)
            val frames = o.getJSONArray("frames").let { a ->
                (0 until a.length()).map { i ->
                    val f = a.getJSONObject(i)
                    CrashStack.Frame(
                        className = f.getString("class"),
                        method = f.getString("method"),
                        line = if (f.has("line")) f.getInt("line") else null
                    )
                }
            }
            PendingCrash(
                atMs = o.getLong("at"),
                exception = o.getString("exception"),
                frames = frames,
                appVersion = o.optString("app_version").takeIf { it.isNotEmpty() },
                build = o.optString("build").takeIf { it.isNotEmpty() },
                buildId = o.optString("build_id").takeIf { it.isNotEmpty() },
                lastScreen = o.optString("last_screen").takeIf { it.isNotEmpty() },
                thread = o.optString("thread").takeIf { it.isNotEmpty() },
                wrapper = o.optString("wrapper").takeIf { it.isNotEmpty() },
                pid = o.optInt("pid", 0)
            )
        }.getOrNull()
    }
}
