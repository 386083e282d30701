package glass.relay.bridge.openlink

object OpenLinkRules {

    sealed class Verdict {
        /** Open this link — already checked, already re-encoded. */
        data class Open(val link: String) : Verdict()

        /** Refuse it, and say so. */
        data class Refuse(val refusal: OpenLinkRefusal) : Verdict()
    }

    // -------------------------------------------------------------
    // What we will not open
    // -------------------------------------------------------------

    /**
     * Schemes we never open. Compared lower-case.
     *
     * `http`/`https` are not here — those are the web.
     *
     * `intent:` and `android-app:` address other apps directly rather than
     * naming a page, so they are refused along with local content, files,
     * inline data and scripts.
     */
    val BLOCKED_SCHEMES: Set<String> = setOf(
        "file",
        "data",
        "javascript",
        "about",
        "blob",
        "itms-services",
        "content",
        "intent",
        "android-app",
    )

    // -------------------------------------------------------------
    // Our own schemes
    //
    // The scheme that brought this request here is never a destination.
    // -------------------------------------------------------------

    /** Declared by us, so always ours. */
    val OWN_SCHEMES_ALWAYS: Set<String> = setOf("relay", "glass.relay")

    /** Handed to us explicitly by whoever is building. */
    val REGISTERED_SCHEMES: List<String> = listOf("relay", "glass.relay")

    /** Schemes whose app is checked for before a link using them is opened. */
    val QUERY_SCHEMES: Set<String> = setOf("spotify")

    // -------------------------------------------------------------
    // Pure: these decide, the I/O obeys
    // -------------------------------------------------------------

    /**
     * The schemes that are ours on *this* phone: ours always, plus what the
     * build hands us, plus the application id when one is given.
     *
     * `http` and `https` are left out even if something registers them.
     */
    fun ownSchemes(registered: Collection<String>, applicationId: String?): Set<String> {
        // OWN_SCHEMES_ALWAYS is always included, whatever `registered` holds.
        val set = OWN_SCHEMES_ALWAYS.toMutableSet()
        for (scheme in registered) {
            val s = scheme.trim().lowercase()
            // Dropping http/https keeps a registration from making every web link refuse as
            // OwnScheme.
            if (s.isEmpty() || s == "http" || s == "https") continue
            set.add(s)
        }
        if (!applicationId.isNullOrBlank()) {
            val s = applicationId.trim().lowercase()
            if (s.isNotEmpty()) set.add(s)
        }
        return set
    }

    /** The schemes we must be allowed to ask about. */
    fun querySchemes(declared: Collection<String>): Set<String> =
        declared.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    /**
     * The scheme of a link, or null when it has none worth reading.
     *
     * A scheme runs up to the first `:`, starts with an ASCII letter and
     * holds only ASCII letters, digits, `+`, `-` and `.`. It is returned
     * lower-case.
     */
    fun scheme(link: String): String? {
        val colon = link.indexOf(':')
        // -1 means there is no colon at all; 0 means the link starts with ':'. Either way the
        // candidate would be empty, so candidate[0] below is always in range.
        if (colon <= 0) return null
        val candidate = link.substring(0, colon)
        if (candidate[0] !in 'a'..'z' && candidate[0] !in 'A'..'Z') return null
        if (!candidate.all {
                it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '+' || it == '-' || it == '.'
            }
        ) {
            return null
        }
        return candidate.lowercase()
    }

    /**
     * Decide what to do with a request.
     *
     * Does not touch the disk and does not start anything.
     *
     * A link over [LONGEST_LINK] code points, or one containing a control
     * or format character, is refused here.
     */
    fun check(link: String, ownSchemes: Set<String>): Verdict {
        // Order matters. Trimming comes first, so whitespace-only input is Empty rather than
        // NotALink. Control and format characters are caught before the scheme is read. A blocked
        // scheme reports BlockedScheme even if it is also registered as ours.
        val trimmed = link.trim()
        if (trimmed.isEmpty()) return Verdict.Refuse(OpenLinkRefusal.Empty)
        // Counted in code points, so an emoji's surrogate pair counts once against LONGEST_LINK.
        if (trimmed.codePointCount(0, trimmed.length) > LONGEST_LINK) {
            return Verdict.Refuse(OpenLinkRefusal.TooLong)
        }
        // Character.FORMAT is category Cf, which includes zero-width and bidi marks. These are
        // tested per UTF-16 char.
        if (trimmed.any { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }) {
            return Verdict.Refuse(OpenLinkRefusal.NotALink)
        }

        val scheme = scheme(trimmed) ?: return Verdict.Refuse(OpenLinkRefusal.NotALink)

        if (scheme in BLOCKED_SCHEMES) {
            return Verdict.Refuse(OpenLinkRefusal.BlockedScheme(scheme))
        }

        if (scheme in ownSchemes) {
            return Verdict.Refuse(OpenLinkRefusal.OwnScheme(scheme))
        }

        // Re-encode rather than reject characters that do not belong in a link.
        return Verdict.Open(encodeInvalid(trimmed))
    }

    /** The longest link, in code points, that is accepted. */
    const val LONGEST_LINK: Int = 2048

    private val HEX = "0123456789ABCDEF"

    /**
     * The ASCII that appears literally in a link — RFC 3986 §2 — plus `%`,
     * which is kept literal so already-encoded bytes stay as they are.
     */
    private const val LEGAL =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
            "-._~:/?#[]@!\$&'()*+,;=%"

    /**
     * Each byte of anything outside [LEGAL] becomes `%XX` (upper-case hex).
     * ASCII outside the table is percent-encoded; non-ASCII is encoded as
     * UTF-8, byte by byte.
     */
    internal fun encodeInvalid(text: String): String {
        // Fast path: an already-legal link comes back unchanged, with no copy made.
        if (text.all { it.code < 0x80 && LEGAL.contains(it) }) return text
        val out = StringBuilder(text.length + 16)
        var i = 0
        // Walks by code point, not by char, so a surrogate pair is encoded as one UTF-8 sequence.
        // U+1F600 becomes %F0%9F%98%80, not two broken three-byte sequences.
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val len = Character.charCount(cp)
            // `cp < 0x80` must be tested before `toChar()`. Otherwise a supplementary code point
            // such as 0x1002F would truncate to '/' and pass as legal.
            if (cp < 0x80 && LEGAL.contains(cp.toChar())) {
                out.append(cp.toChar())
            } else {
                // For example, "é" (U+00E9) becomes %C3%A9.
                for (b in String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)) {
                    val v = b.toInt()
                    // Bytes are signed, so `v` is negative for non-ASCII (0xC3 gives -61). The
                    // `and 0xF` masks drop the sign bits: -61 gives HEX[0xC] and HEX[3], which is
                    // "C3".
                    out.append('%').append(HEX[(v shr 4) and 0xF]).append(HEX[v and 0xF])
                }
            }
            i += len
        }
        return out.toString()
    }

    /** Does this link use a scheme whose app must be checked for first? */
    fun asksFirst(link: String, querySchemes: Set<String>): Boolean =
        scheme(link)?.let { it in querySchemes } ?: false

    /** The name we can speak for a scheme we know. */
    fun knownApp(scheme: String): String? = when (scheme.lowercase()) {
        "spotify" -> "Spotify"
        "youtube", "vnd.youtube" -> "YouTube"
        "maps", "geo" -> "Maps"
        "comgooglemaps", "comgooglemapsurl" -> "Google Maps"
        "waze" -> "Waze"
        "uber" -> "Uber"
        else -> null
    }

    /**
     * How to get the link to the user: opened right away when the app is
     * active and onboarding is not showing, otherwise through a notification.
     */
    fun way(appActive: Boolean, onboardingShowing: Boolean): OpenLinkWay =
        if (appActive && !onboardingShowing) {
            // Only when the app is active and onboarding is not showing. Every other combination
            // notifies.
            OpenLinkWay.OpenNow
        } else {
            OpenLinkWay.Notify
        }

    /**
     * Is setup standing in front of the user?
     *
     * True while a meeting is open or any screen in front is an
     * `onboarding.` screen.
     */
    fun setupOnScreen(screensInFront: List<String>, meetingOpen: Boolean): Boolean =
        meetingOpen || screensInFront.any { it.startsWith("onboarding.") }

    /**
     * Whether the link should be opened directly instead of being refused:
     * only while the app is active and the notification was not posted.
     */
    fun opensInsteadOfRefusing(posting: OpenLinkPosting, appActive: Boolean): Boolean =
        appActive && posting != OpenLinkPosting.Posted

    /**
     * What a link asked to be opened does, decided.
     *
     * The whole of the protocol's behaviour outside the parts that touch
     * Android.
     */
    fun step(
        request: OpenLinkRequest,
        ownSchemes: Set<String>,
        querySchemes: Set<String>,
        appActive: Boolean,
        onboardingShowing: Boolean,
        language: String?,
        installed: (String) -> Boolean,
    ): OpenLinkStep {
        val words = OpenLinkWords(language)
        // A refusal leaves step() immediately through the `return` inside this branch.
        val link = when (val verdict = check(request.link, ownSchemes)) {
            is OpenLinkRules.Verdict.Refuse ->
                return OpenLinkStep.Answer(
                    OpenLinkReply(
                        requestID = request.requestID,
                        how = OpenLinkHow.Refused,
                        error = words.refusal(verdict.refusal),
                        reason = verdict.refusal.reason,
                    )
                )
            is OpenLinkRules.Verdict.Open -> verdict.link
        }

        // The app for this scheme is missing: answer instead of opening.
        if (
            OpenLinkRules.asksFirst(link, querySchemes) &&
            !installed(link)
        ) {
            // check already required a scheme, so `orEmpty()` only satisfies the type.
            val scheme = OpenLinkRules.scheme(link).orEmpty()
            // The known app name wins over `request.app` here. afterOpen uses the opposite order.
            val app = OpenLinkRules.knownApp(scheme) ?: request.app.takeIf { it.isNotEmpty() }
            return OpenLinkStep.Answer(
                OpenLinkReply(
                    requestID = request.requestID,
                    how = OpenLinkHow.NoApp,
                    error = words.noApp(app),
                    reason = "not_installed",
                )
            )
        }

        return when (OpenLinkRules.way(appActive, onboardingShowing)) {
            OpenLinkWay.OpenNow -> OpenLinkStep.Open(link)
            OpenLinkWay.Notify -> OpenLinkStep.Notify(link)
        }
    }

    /** The reply for a link that was opened (or whose opening was answered). */
    fun afterOpen(
        request: OpenLinkRequest,
        link: String,
        ok: Boolean?,
        language: String?,
    ): OpenLinkReply {
        // No report from the opener counts as Opened, marked "unreported", not as a failure.
        if (ok == null) {
            return OpenLinkReply(request.requestID, OpenLinkHow.Opened, reason = "unreported")
        }
        if (ok) {
            return OpenLinkReply(request.requestID, OpenLinkHow.Opened)
        }

        // The requester's own app name wins over the name known for the scheme.
        val app = request.app
            .takeIf { it.isNotEmpty() }
            ?: OpenLinkRules.knownApp(OpenLinkRules.scheme(link).orEmpty())
        return OpenLinkReply(
            requestID = request.requestID,
            how = OpenLinkHow.NoApp,
            error = OpenLinkWords(language).noApp(app),
            reason = "no_app",
        )
    }

    /**
     * The reply for a link that was handed to a notification, depending on
     * whether the notification was posted, not allowed, or failed.
     */
    fun afterNotify(
        request: OpenLinkRequest,
        posting: OpenLinkPosting,
        language: String?,
        becauseOnboarding: Boolean = false,
    ): OpenLinkReply {
        val words = OpenLinkWords(language)
        return when (posting) {
            // `becauseOnboarding` only changes the reason of a Posted reply. The refusals ignore
            // it.
            OpenLinkPosting.Posted ->
                OpenLinkReply(
                    request.requestID,
                    OpenLinkHow.Notified,
                    reason = if (becauseOnboarding) "onboarding" else null,
                )
            OpenLinkPosting.NotAllowed -> {
                val refusal = OpenLinkRefusal.NotificationsOff
                OpenLinkReply(
                    requestID = request.requestID,
                    how = OpenLinkHow.Refused,
                    error = words.refusal(refusal),
                    reason = refusal.reason,
                )
            }
            OpenLinkPosting.Failed -> {
                val refusal = OpenLinkRefusal.NotifyFailed
                OpenLinkReply(
                    requestID = request.requestID,
                    how = OpenLinkHow.Refused,
                    error = words.refusal(refusal),
                    reason = refusal.reason,
                )
            }
        }
    }

    /**
     * What the journal may say about a link: the scheme from [scheme] and
     * the host, never the path or the query.
     *
     * A link carrying whitespace or a control character gets nothing at all.
     */
    fun journalFields(link: String): Pair<String?, String?> {
        val s = link.trim()
        // A link with whitespace is logged with neither scheme nor host, not partly.
        if (s.any { it.isWhitespace() || Character.isISOControl(it) }) return null to null
        val scheme =
            scheme(s) ?: return null to null
        // Only scheme and host are returned, so path and query never reach the journal.
        return scheme to LinkAddress.of(s)?.host
    }

    /**
     * The line the journal gets to keep: scheme, host, the outcome's wire
     * name, and the reason when there is one. A tap is marked as such.
     */
    fun logLine(
        link: String,
        how: OpenLinkHow,
        reason: String? = null,
        tapped: Boolean = false,
    ): String {
        val (scheme, host) = journalFields(link)
        // For example: "RelayOpen: tap https example.com -> " + how.wire, then " (reason)" when
        // one is given.
        val sb = StringBuilder("RelayOpen: ")
        if (tapped) sb.append("tap ")
        sb.append(scheme ?: "(no scheme)")
            .append(' ')
            .append(host ?: "(no host)")
            .append(" -> ").append(how.wire)
        if (!reason.isNullOrEmpty()) sb.append(" (").append(reason).append(')')
        return sb.toString()
    }
}
