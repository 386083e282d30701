package glass.relay.bridge.diagnostics

import java.util.Locale

// Turns a structured log line into a wire-shaped fault: the area comes from
// the tag, the kind from what the line says (or, for a caught error the line
// named nothing about, from the error's class), the site from the caller.
// A caught Throwable is carried only as CrashStack's rendering of it.
class FaultLine(
    val area: String,
    val kind: Kind,
    val site: String,
    val exc: String? = null,
) {
    /**
     * The wire string is what leaves the process; renaming an entry must not change it.
     */
    enum class Kind(val wire: String) {
        Refused("refused"),
        Timeout("timeout"),
        Lost("lost"),
        Failed("failed"),
    }

    companion object {
        // Checked in order: Refused, then Timeout, then Lost, then Failed; the
        // first kind with a phrase named on the line wins. Phrases match on
        // word boundaries (see names).
        private val WORDS: List<Pair<Kind, List<String>>> =
            listOf(
                Kind.Refused to
                    listOf(
                        "refused",
                        "refusing",
                        "denied",
                        "not allowed",
                        "not permitted",
                        "forbidden",
                        "unauthorized",
                        "said no",
                        "not opened",
                    ),
                Kind.Timeout to
                    listOf(
                        "timed out",
                        "timeout",
                        "gave up",
                        "giving up",
                        "stalled",
                        "no answer",
                        "never",
                        "sent nothing",
                        "sent no",
                        "nothing moved",
                    ),
                Kind.Lost to
                    listOf(
                        "lost",
                        "dropped",
                        "unreachable",
                        "invalidated",
                        "disconnected",
                        "went away",
                        "not connected",
                    ),
                Kind.Failed to
                    listOf(
                        "failed",
                        "failure",
                        "could not",
                        "couldn't",
                        "cannot",
                        "can't",
                        "unable to",
                        "error",
                        "would not",
                        "did not",
                        "carried no",
                        "not run",
                        "not measured",
                        "cancelling",
                    ),
            )

        fun classify(
            tag: String,
            message: String,
            site: String,
            error: Throwable? = null,
        ): FaultLine? {
            // An unrecognised tag yields no fault at all, even when an error was caught.
            val area = area(tag) ?: return null
            // Phrases are matched against the cleaned sentence, so "state=failed" names nothing
            // while "state failed" names Failed.
            val said = sentence(message)
            // WORDS order decides ties: "denied, gave up" is Refused, not Timeout.
            val saidKind = WORDS.firstNotNullOfOrNull { (kind, phrases) -> kind.takeIf { phrases.any { names(said, it) } } }
            // Without an error, a line naming no kind is not a fault.
            if (error == null) return saidKind?.let { FaultLine(area, it, site) }
            // What the line said wins; when it said nothing the error's own
            // class decides the kind.
            return FaultLine(area, saidKind ?: kindOf(error), site, CrashStack.exception(error))
        }

        // The kind fitting the root cause's simple class name: a timeout name
        // is Timeout, a security/permission/denied name is Refused, a
        // disconnect, connect, EOF, closed, socket or unknown-host name is
        // Lost, and anything else is Failed.
        fun kindOf(error: Throwable): Kind =
            run {
                // Locale.ROOT keeps the lowercasing the same on every device locale. Timeout is
                // tested first, so "SocketTimeoutException" is Timeout, while "ConnectException"
                // falls to Lost.
                val name = CrashStack.rootCause(error).javaClass.simpleName.lowercase(Locale.ROOT)
                when {
                    "timeout" in name || "timedout" in name -> Kind.Timeout
                    "security" in name || "permission" in name || "denied" in name -> Kind.Refused
                    "disconnect" in name ||
                        "connectexception" in name ||
                        "eof" in name ||
                        "closed" in name ||
                        "socketexception" in name ||
                        "unknownhost" in name -> Kind.Lost
                    else -> Kind.Failed
                }
            }

        /**
         * Positions before the start or past the end count as boundaries.
         */
        private fun betweenOk(
            s: String,
            i: Int,
        ): Boolean = i < 0 || i >= s.length || !s[i].isLetterOrDigit()

        // Word-boundary containment, tolerant of one plural "s": "errors"
        // matches "error", but "errorage" does not.
        fun names(
            said: String,
            phrase: String,
        ): Boolean {
            var i = said.indexOf(phrase)
            while (i >= 0) {
                val after = i + phrase.length
                // When the first check fails, `after` is inside the string, so indexing it is in
                // range.
                val endOk =
                    betweenOk(said, after) ||
                        (said[after] == 's' && betweenOk(said, after + 1))
                if (betweenOk(said, i - 1) && endOk) return true
                // Advancing by one, not past the phrase, still finds the "error" in "terror
                // error".
                i = said.indexOf(phrase, i + 1)
            }
            return false
        }

        // The reason word a glassessdk line names: "not_found" for a device
        // that was not found, otherwise a stage/category lifted from the first
        // known message shape that yields one. Null when nothing identifier-
        // shaped can be read.
        fun why(
            tag: String,
            message: String,
        ): String? {
            // Only lines from the glassessdk area carry a reason word.
            if (area(tag) != "glassessdk") return null
            // This is a plain lowercase, not sentence(), so key=value text stays visible to the
            // shapes below.
            val said = message.lowercase(Locale.ROOT)
            val word =
                if ("no ai glasses named like" in said) {
                    "not_found"
                } else {
                    // The first shape that matches wins: "Failed in connect: gatt_133" gives
                    // "connect_gatt_133".
                    Regex("failed in ([a-z]+): ([a-z0-9_]+)").find(said)?.let { whyWord("${it.groupValues[1]}_${it.groupValues[2]}") }
                        ?: Regex("scan failed: ([a-z0-9_]+)").find(said)?.let { whyWord("scan_${it.groupValues[1]}") }
                        ?: Regex("connect at .* threw ([a-z0-9_]+)").find(said)?.let { whyWord("threw_${it.groupValues[1]}") }
                        ?: Regex("link dropped \\(([a-z0-9_]+)\\)").find(said)?.let { whyWord("dropped_${it.groupValues[1]}") }
                }
            // whyWord has already trimmed to 32 safe characters; the identifier check is still the
            // final gate.
            return word?.takeIf { AppEventRules.isIdentifier(it) }
        }

        // Keeps only lowercase letters, digits and '_', at most 32 of them;
        // null when nothing is left.
        private fun whyWord(reason: String): String? =
            reason
                .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
                .take(32)
                .takeIf { it.isNotEmpty() }

        // A message lowercased and rejoined as single-space-separated tokens,
        // with `key=value` fields dropped so their values are never read as
        // prose.
        fun sentence(text: String): String =
            text
                .lowercase(Locale.ROOT)
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() && !isField(it) }
                .joinToString(" ")

        // True for a `name=value` token: after any leading brackets it starts
        // with a letter and everything before the first '=' is letters,
        // digits, '_', '.' or '-'.
        fun isField(token: String): Boolean {
            // Dropping leading brackets lets "(rssi=-70)" count as a field.
            val s = token.dropWhile { it in "([{" }
            val eq = s.indexOf('=')
            // A token starting with '=' or a digit, such as "=x" or "2=3", stays as prose.
            if (eq < 0 || s.isEmpty() || !s[0].isLetter()) return false
            return s.substring(0, eq).all { it.isLetterOrDigit() || it == '_' || it == '.' || it == '-' }
        }

        // The wire area: the tag minus its "Relay" prefix, lowercased,
        // refused unless it reads as an identifier — so a "RelayCodec"
        // becomes the area "codec".
        fun area(tag: String): String? {
            // The prefix is removed before lowercasing and is case-sensitive: "RelayCodec" becomes
            // "codec", but "relayCodec" becomes "relaycodec". At most 24 characters are kept.
            val a =
                tag
                    .removePrefix("Relay")
                    .lowercase(Locale.ROOT)
                    .filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }
                    .take(24)
            return a.takeIf { it.isNotEmpty() && AppEventRules.isIdentifier(it) }
        }

        // The caller's site: the first frame that is not logging machinery,
        // not java./kotlin./android.util., and not a forwarding frame.
        fun caller(
            stack: Array<StackTraceElement>,
            logging: (String) -> Boolean,
        ): String {
            // When every frame is filtered out, f is null and the site becomes "unknown".
            val f =
                stack.firstOrNull {
                    !logging(it.className) &&
                        !it.className.startsWith("java.") &&
                        !it.className.startsWith("kotlin.") &&
                        !it.className.startsWith("android.util.") &&
                        !forwards(it)
                }
            return site(f?.className, f?.lineNumber ?: 0)
        }

        // A frame that forwards the caller instead of being it: a `log`
        // method, its synthetic accessor, or a frame with no line number.
        private fun forwards(f: StackTraceElement): Boolean = f.methodName == "log" || f.methodName == "access\$log" || f.lineNumber <= 0

        // The site as "<simple class name>.<line>": the class's simple name
        // with any inner-class part trimmed, lowercased, letters and digits
        // only. "unknown" when no usable name or line is left.
        fun site(
            className: String?,
            line: Int,
        ): String {
            val simple = (className ?: "").substringAfterLast('.').substringBefore('$').lowercase(Locale.ROOT)
            val name = simple.filter { it in 'a'..'z' || it in '0'..'9' }.take(36)
            val s = "$name.$line"
            // A line of zero or less always gives "unknown", even with a usable name.
            return if (name.isNotEmpty() && line > 0 && AppEventRules.isIdentifier(s)) s else "unknown"
        }
    }
}
