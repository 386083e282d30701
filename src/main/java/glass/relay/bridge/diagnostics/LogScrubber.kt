package glass.relay.bridge.diagnostics

/**
 * Redacts secrets and obvious PII from a line.
 *
 * Covers Bearer tokens, API keys (sk-…), JWTs, e-mail addresses, loose phone numbers and long
 * opaque tokens.
 */
object LogScrubber {

    fun scrub(text: String): String {
        var out = text
        // Order matters: bearer, sk- and JWT run before LONG_TOKEN, so their own placeholders win
        // over a generic <token>.
        out = BEARER.replace(out, "bearer <x>")
        out = SK.replace(out, "sk-<x>")
        out = JWT.replace(out, "<jwt>")
        out = EMAIL.replace(out, "<email>")
        // A match can be mostly separators, so it is masked only with seven or more digits;
        // "1-2-3-4-5" stays.
        out = PHONE.replace(out) { if (it.value.count { c -> c.isDigit() } >= 7) "<number>" else it.value }
        out = LONG_TOKEN.replace(out, "<token>")
        return out
    }

    private val BEARER = Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=-]{8,}")
    private val SK = Regex("\\bsk-[A-Za-z0-9_-]{6,}")
    private val JWT = Regex("\\beyJ[A-Za-z0-9_-]{6,}(?:\\.[A-Za-z0-9_-]+){0,3}")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val PHONE = Regex("(?<![\\w.])\\+?\\d[\\d\\s().-]{6,}\\d(?![\\w])")
    private val LONG_TOKEN = Regex("\\b[A-Za-z0-9_-]{32,}\\b")
}
