package glass.relay.bridge.diagnostics

/**
 * The send-a-shot capture of "Send a bug report".
 *
 * Pure policy: what may be seen, how to stay under the size bar,
 * what to privacy-blur, and what request the phone POSTs. Nothing touches
 * the Android view tree here; the caller enumerates its field views,
 * reads these rules, and draws the result into a bitmap. Kept here so
 * host tests can check the rules directly.
 */
object BugShot {
    /** How a screen is treated in a shot. */
    enum class Treatment {
        /** The screen is drawn as is. */
        Show,

        /** The screen is blanked. */
        Blank,
    }

    /**
     * The screens that may be seen in a shot. Any screen not listed here,
     * or an unknown one, is blanked.
     */
    val shown: Set<String> =
        setOf(
            "tab.life",
            "sheet.settings",
            "settings",
            "settings.glasses",
            "settings.box",
            "settings.permissions",
            "sheet.settings.record_consent",
            "sheet.settings.withdraw",
            "sheet.store",
        )

    /** Scales to try, full resolution first. */
    val scales: List<Float> = listOf(1f, 0.75f, 0.5f)

    /** Largest accepted shot, in bytes. */
    const val MAX_BYTES = 1_000_000

    /**
     * What a shot was taken of. Trailing settings entries are stripped from
     * the stack; if a screen remains under them, it is the subject with
     * [underSheet] set, otherwise the top of the stack is.
     */
    data class Subject(val screen: String?, val underSheet: Boolean)

    /**
     * Only trailing settings entries are stripped. ["tab.life", "sheet.settings", "settings.box"]
     * gives Subject("tab.life", true). ["settings"] strips to nothing and falls back to
     * Subject("settings", false). An empty stack gives Subject(null, false).
     */
    fun subject(stack: List<String>): Subject {
        var rungs = stack
        var sheet = false
        while (rungs.isNotEmpty() &&
            (rungs.last() == "sheet.settings" || rungs.last().startsWith("settings") || rungs.last().startsWith("sheet.settings."))
        ) {
            rungs = rungs.dropLast(1)
            sheet = true
        }
        return if (sheet) {
            rungs.lastOrNull()?.let { Subject(it, true) } ?: Subject(stack.lastOrNull(), false)
        } else {
            Subject(stack.lastOrNull(), false)
        }
    }

    /**
     * A null screen is blanked like an unlisted one.
     */
    fun treatment(screen: String?): Treatment = if (screen != null && screen in shown) Treatment.Show else Treatment.Blank

    /** Whether captured bytes are a PNG no larger than [maxBytes]. */
    fun isPicture(
        data: ByteArray,
        maxBytes: Int = MAX_BYTES,
    ): Boolean {
        // A buffer of exactly the eight signature bytes is rejected, since nothing follows the
        // signature.
        if (data.size <= SIGNATURE.size || data.size > maxBytes) return false
        return SIGNATURE.indices.all { data[it] == SIGNATURE[it] }
    }

    /**
     * First render over [scales] that [isPicture] accepts, or null.
     */
    fun fit(
        maxBytes: Int = MAX_BYTES,
        scales: List<Float> = BugShot.scales,
        render: (Float) -> ByteArray?,
    ): ByteArray? {
        // Scales are tried in order. A null or rejected render moves on to the next scale, and
        // null means every scale failed.
        for (scale in scales) {
            val bytes = render(scale) ?: continue
            if (isPicture(bytes, maxBytes)) return bytes
        }
        return null
    }

    /** The events URL with `/shot` appended. */
    fun endpoint(events: String): String = events.trimEnd('/') + "/shot"

    /**
     * The composed POST: the PNG body with install and event id headers,
     * plus a bearer token when one is given.
     */
    fun request(
        endpoint: String,
        install: String,
        eid: String,
        png: ByteArray,
        token: String?,
    ): AppEventRequest =
        AppEventRequest(
            url = endpoint,
            headers =
                buildMap {
                    put("Content-Type", "image/png")
                    put("X-Relay-Install", install)
                    put("X-Relay-Event", eid)
                    // Without a token, the request carries no Authorization header.
                    if (token != null) put("Authorization", "Bearer $token")
                },
            body = png,
            timeoutMs = 30_000,
        )

    /**
     * The eight-byte PNG file signature.
     */
    private val SIGNATURE = byteArrayOf((0x89).toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * One field's on-screen rect, flattened by the caller before it draws
     * anything over its own tree.
     */
    data class Node(
        val editable: Boolean,
        val password: Boolean,
        /** Inside a WebView. */
        val web: Boolean,
        val hasText: Boolean,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        // Width is widened to Long before the multiply, so large rects cannot overflow Int. An
        // inverted side counts as 0, so that node has area 0 and is never blurred.
        val area: Long get() = (right - left).toLong().coerceAtLeast(0) * (bottom - top).coerceAtLeast(0)
    }

    /**
     * The rects to blur: every non-empty password field, every web view,
     * and editable fields that carry text. An empty field shows only its
     * hint and needs no hiding.
     */
    fun blurRegions(nodes: List<Node>): List<Region> =
        nodes
            .filter { it.area > 0 && (it.password || it.web || (it.editable && it.hasText)) }
            .map { Region(it.left, it.top, it.right, it.bottom) }

    /** A rect in the screen's own coordinates. */
    data class Region(val left: Int, val top: Int, val right: Int, val bottom: Int)
}
