package glass.relay.bridge.meet

/**
 * The result of probing one watch view: the HTTP status (null when there
 * was no answer) and a short detail.
 */
data class WatchProbe(val status: Int?, val detail: String) {
    /** A player page is up and the view has filmed something. */
    val ok: Boolean get() = status == 200

    /** The box is up; this view just has nothing filmed. */
    val boxHasFilmedNothing: Boolean
        get() = status == 503 && detail.lowercase().contains("has not filmed anything")

    /** A plain clause naming what the probe saw. */
    val line: String get() = buildString {
        if (status == null) append("no answer (").append(detail).append(')')
        else append("HTTP ").append(status)
            .append(if (detail.isEmpty()) "" else ": $detail")
    }

    companion object {
        /** The longest slice of an error body worth carrying. */
        const val BODY_BYTES = 200

        /** Clip a body to [BODY_BYTES] bytes and flatten it to one line. */
        fun clip(data: ByteArray): String {
            val head = data.copyOf(minOf(BODY_BYTES, data.size)).toString(Charsets.UTF_8)
            return head.split(Regex("\\s+")).filter { it.isNotEmpty() }
                .joinToString(" ").trim()
        }
    }
}
