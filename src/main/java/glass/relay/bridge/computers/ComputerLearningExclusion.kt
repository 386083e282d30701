package glass.relay.bridge.computers

/**
 * Something a person has chosen to leave out of learning: an application, by its bundle identifier,
 * or a site, by its host.
 */
sealed class ComputerLearningExclusion {
    data class App(val bundle: String) : ComputerLearningExclusion()
    data class Site(val host: String) : ComputerLearningExclusion()

    /**
     * A lowercase identifier, prefixed by kind so that an application and a site with the same name
     * never collide.
     */
    val id: String
        get() = when (this) {
            is App -> "app:${bundle.lowercase()}"
            is Site -> "site:${host.lowercase()}"
        }

    /** Whether this excludes an application rather than a site. */
    val isApp: Boolean
        get() = this is App

    /**
     * What the person sees in its place: a known application name where there is one, otherwise the
     * bundle identifier or the host itself.
     */
    val title: String
        get() = when (this) {
            is App -> LearningNames.app(bundle) ?: bundle
            is Site -> host
        }

    /** The bundle identifier beneath a known application name, where there is such a name. */
    val detail: String?
        get() = (this as? App)?.let { if (LearningNames.app(it.bundle) != null) it.bundle else null }

    companion object {
        /**
         * Reads an exclusion out of what a person typed, or null when it is not one.
         *
         * Anything with a scheme or a path is read as a site. Otherwise a dotted name of at least three
         * segments whose first segment is a top-level domain and whose last is not reads as a bundle
         * identifier, and any other dotted name as a host.
         */
        fun parse(typed: String): ComputerLearningExclusion? {
            val s = typed.trim()
            if (s.isEmpty()) return null
            if ("://" in s || "/" in s) return site(s)
            if (s.any { it.isWhitespace() }) return null
            val t = s.trim()
            val segments = t.split(".").map { it.lowercase() }
            if (segments.size < 2 || segments.any { it.isEmpty() }) return null
            // A reversed-DNS prefix that does not also end in a top-level domain reads as a bundle
            // identifier; everything else is judged as a host.
            if (segments.size >= 3 && segments[0] in LearningNames.TOP_LEVEL &&
                segments.last() !in LearningNames.TOP_LEVEL
            ) return App(t)
            return site(t)
        }

        /** Reads a host out from wherever a person may have left it: a URL, a path, an `@`, a port. */
        private fun site(text: String): ComputerLearningExclusion? {
            var h = text.lowercase()
            h.indexOf("://").takeIf { it >= 0 }?.let { h = h.substring(it + 3) }
            h.indexOfFirst { it == '/' || it == '?' || it == '#' }.takeIf { it >= 0 }
                ?.let { h = h.substring(0, it) }
            h.lastIndexOf('@').takeIf { it >= 0 }?.let { h = h.substring(it + 1) }
            // Only a genuine port: cut at the last colon only when nothing but digits follows it.
            h.lastIndexOf(':').takeIf { it >= 0 }?.let { i ->
                if (h.substring(i + 1).all { c -> c.isDigit() }) h = h.substring(0, i)
            }
            h = h.trim(*charArrayOf())
            // A leading wildcard or www. is dropped so that the bare host is what gets stored.
            if (h.startsWith("*.")) h = h.drop(2)
            if (h.startsWith("www.")) h = h.drop(4)
            val parts = h.split(".")
            if (parts.size < 2 || parts.any { it.isEmpty() } || h.any { it.isWhitespace() }) return null
            return Site(h)
        }
    }
}
