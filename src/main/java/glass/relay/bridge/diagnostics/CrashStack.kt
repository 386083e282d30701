package glass.relay.bridge.diagnostics

/**
 * Crash fingerprints built only from class and method names and line numbers; neither the
 * exception message nor the raw stack text is kept.
 */
object CrashStack {
    /** Default number of frames [picked] and [fields] keep. */
    const val KEPT = 5
    const val KEPT_WIDE = 10

    /** Class-name prefix of this app's own code. */
    const val OWN_PACKAGE = "glass.relay."

    private val HELD_BY = Regex("""held by (?:thread|tid=?)\s*(\d+)""")
    private val AT = Regex("")

    /** One stack frame reduced to its identifiers. */
    data class Frame(
        val className: String,
        val method: String,
        val line: Int?,
    ) {
        /** Whether the frame belongs to this app's own package. */
        val own: Boolean get() = className.startsWith(OWN_PACKAGE)

        /**
         * Slug of the simple class name, the method and the line, capped at [KEY_MAX_CHARS].
         * The class part is shortened first so that the method and line always survive.
         */
        val identifier: String get() =
            (CrashStack.slug(".$method.${line ?: ""}").let { suffix ->
                CrashStack.slug(className.substringAfterLast('.')).take(
                    (KEY_MAX_CHARS - suffix.length).coerceAtLeast(0),
                ) + suffix
            }).take(KEY_MAX_CHARS)
    }

    /**
     * The innermost cause of [error], following `cause` links. Guarded against cycles, since a
     * cause chain may point back into itself.
     */
    fun rootCause(error: Throwable): Throwable {
        val seen = HashSet<Throwable>()
        var current = error
        while (seen.add(current)) {
            val cause = current.cause ?: break
            current = cause
        }
        return current
    }

    /** The frames of [error]'s root cause, unfiltered. */
    fun frames(error: Throwable): List<Frame> = rootCause(error).stackTrace.map { element ->
        Frame(
            className = element.className,
            method = element.methodName,
            // A negative line number means native or unknown; it is kept as null.
            line = element.lineNumber.takeIf { it >= 0 },
        )
    }

    /** Slug of the root cause's simple class name. */
    fun exception(error: Throwable): String =
        slug(rootCause(error).javaClass.simpleName.ifEmpty { "throwable" })

    /** Slug of the outer throwable's class, or null when it equals [exception]. */
    fun wrapper(error: Throwable): String? {
        val outer = slug(error.javaClass.simpleName.ifEmpty { "throwable" })
        return outer.takeIf { it != exception(error) }
    }

    /** Number of `cause` links below [error], cycle-guarded like [rootCause]. */
    fun depth(error: Throwable): Int {
        val seen = HashSet<Throwable>()
        var links = 0
        var current = error
        while (seen.add(current)) {
            current = current.cause ?: break
            links++
        }
        return links
    }

    /**
     * The main thread's frames from an ANR stack dump, top first. Empty when the dump has no
     * `"main"` thread section.
     */
    fun anrFrames(trace: String): List<Frame> {
        val lines = trace.lines()
        val mainIndex = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (mainIndex < 0) return emptyList()
        val frames = mutableListOf<Frame>()
        for (line in lines.drop(mainIndex + 1)) {
            if (line.isBlank()) break
            val fields = AT.matchEntire(line) ?: continue
            val target = fields.groupValues[1]
            val dot = target.lastIndexOf('.')
            if (dot <= 0 || dot == target.length - 1) continue
            frames += Frame(
                className = target.substring(0, dot),
                method = target.substring(dot + 1),
                line = fields.groupValues[2].substringAfterLast(':', "").toIntOrNull(),
            )
        }
        return frames
    }

    /**
     * The top frame of the thread that holds what the main thread waits on, found through the
     * first `held by` line of the main thread's section. Null when there is no such line or the
     * holding thread can't be found in the dump.
     */
    fun anrBlockedOn(trace: String): Frame? {
        val lines = trace.lines()
        val mainIndex = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (mainIndex < 0) return null
        var held: Int? = null
        for (line in lines.drop(mainIndex + 1)) {
            if (line.isBlank()) break
            val match = HELD_BY.find(line)
            if (match != null) held = match.groupValues[1].toInt()
            if (held != null) break
        }
        val holder = held ?: return null
        // The holding thread's own header line.
        val headerIndex = lines.indexOfFirst {
            it.startsWith("\"") && Regex("\\btid=" + holder + "").containsMatchIn(it)
        }
        if (headerIndex < 0) return null
        for (line in lines.drop(headerIndex + 1)) {
            if (line.isBlank()) return null
            val fields = AT.matchEntire(line) ?: continue
            val target = fields.groupValues[1]
            val dot = target.lastIndexOf('.')
            if (dot <= 0 || dot == target.length - 1) continue
            return Frame(
                className = target.substring(0, dot),
                method = target.substring(dot + 1),
                line = fields.groupValues[2].substringAfterLast(':', "").toIntOrNull(),
            )
        }
        return null
    }

    /**
     * The top frame followed by up to `kept - 1` of the rest, preferring this app's own frames
     * when there are any.
     */
    fun picked(frames: List<Frame>, kept: Int = KEPT): List<Frame> {
        val top = frames.firstOrNull() ?: return emptyList()
        val rest = frames.drop(1)
        val own = rest.filter { it.own }
        return listOf(top) + (if (own.isNotEmpty()) own else rest).take(kept - 1)
    }

    /** A `frameN` field for each [picked] frame, plus one for the first own frame. */
    fun fields(frames: List<Frame>, kept: Int = KEPT): Map<String, AppAct.Value> =
        buildMap<String, AppAct.Value> {
            picked(frames, kept).forEachIndexed { index, frame ->
                put("frame$index", AppAct.Value.Id(frame.identifier))
            }
            frames.firstOrNull { it.own }?.let { put("", AppAct.Value.Id(it.identifier)) }
        }

    /**
     * Lower-cases [text], replaces everything but letters, digits and dots with `-`, and caps
     * the result at 48 characters.
     */
    fun slug(text: String): String =
        text.lowercase().map { if (it in 'a'..'z' || it in '0'..'9' || it == '.') it else '-' }
            .joinToString("").take(48)
}

/** Maximum length of a frame identifier. */
private const val KEY_MAX_CHARS = 48
