package glass.relay.bridge.accounts

import java.net.URI

/** The site a website password signs in to.
 *  The HOST is the policy boundary ([host]); a password is only saveable to a
 *  well-formed label.label hostname. */
class WebsiteSignIn(
    val site: String = "",
    val username: String = "",
    val password: String = "",
    /** Change the password for a SAVED site: the host is fixed and cannot be
     *  edited. */
    val siteIsFixed: Boolean = false,
) {
    val host: String? get() = host(site)

    /** Save is available only at accepted hosts: a reserved name, an
     *  all-numeric or a malformed host never yields a save. */
    val canSave: Boolean
        get() = host != null &&
                username.trim().isNotEmpty() &&
                password.isNotEmpty()

    /** What is disclosed before the secure save prompt. */
    val disclosure: Said? get() = host?.let { disclosure(it) }

    /** A copy with fields replaced; a fixed site never moves. */
    fun edited(
        site: String = this.site,
        username: String = this.username,
        password: String = this.password,
    ) = WebsiteSignIn(
        site = if (siteIsFixed) this.site else site,
        username = username,
        password = password,
        siteIsFixed = siteIsFixed,
    )

    /**
     * Only the host is shown, never the username or password; "—" marks a site with no accepted
     * host.
     */
    override fun toString() = "WebsiteSignIn(host: ${host ?: "—"})"

    override fun equals(other: Any?): Boolean =
        other is WebsiteSignIn && other.site == site &&
                other.username == username && other.password == password &&
                other.siteIsFixed == siteIsFixed

    /**
     * Hashing on the site alone keeps the contract, since equal sign-ins share a site; sign-ins
     * that differ only in credentials share a bucket.
     */
    override fun hashCode(): Int = site.hashCode()

    companion object {
        /** The disclosure shown before the secure save prompt, as a catalog
         *  key plus argument so every locale renders it. */
        fun disclosure(host: String): Said = Said.Key("accounts_site_disclosure", host)

        /** Rotating a SAVED site's password: host fixed, credential blank. */
        fun changingPassword(of: SavedSite) =
            WebsiteSignIn(site = of.host, siteIsFixed = true)

        /** The normalized host of an accepted target, or null. Only http,
         *  https or scheme-less input is read; user info is refused; labels
         *  are ASCII a-z 0-9 hyphen (no leading/trailing hyphen, len 1–63); a
         *  trailing dot is stripped before the structural check; an
         *  all-numeric host is refused; the TLD is alphabetic (or ACE xn--)
         *  and not a reserved offline name. */
        fun host(typed: String): String? {
            var t = typed.trim()
            if (t.isEmpty()) return null
            if (t.any { it.isWhitespace() }) return null
            // Non-ASCII input is refused before parsing, so an internationalized name is accepted
            // only in its ACE (xn--) form.
            if (t.any { it.code > 127 }) return null
            val lower = t.lowercase()
            when {
                lower.startsWith("https://") -> {}
                lower.startsWith("http://") -> {}
                "://" in lower -> return null           // Unsupported scheme.
                else -> t = "https://$t"                 // Scheme-less: assume https.
            }
            // A URI that fails to parse, or has no server-based host (e.g. an underscore in the
            // name), yields null.
            val host = runCatching { URI(t) }.getOrNull()?.let {
                // User info is refused: `https://user@host/` would otherwise
                // pass by its host alone.
                if (it.rawUserInfo != null) null else it.host
            } ?: return null
            var h = host.lowercase().ifEmpty { return null }
            // Only one trailing dot goes: "a.com." becomes "a.com", while "a.com.." leaves an
            // empty last label that fails the label check.
            if (h.endsWith(".")) h = h.dropLast(1)
            // No colons/brackets: refuse IPv6 literals.
            if (":" in h || "[" in h) return null

            val labels = h.split(".")
            // At least label.label (a TLD alone is not a site).
            if (labels.size < 2) return null
            // Structural label checks (RFC 1123 ASCII).
            if (!labels.all { isLabel(it) }) return null
            // An all-numeric host (an IPv4 address) is not a site.
            if (labels.all { label -> label.all { it.isDigit() } }) return null
            // The TLD (last label): alphabetic or ACE; the reserved offline
            // names are refused.
            val tld = labels.last()
            if (tld.length < 2) return null
            // For example "xn--p1ai" passes as ACE, while "com1" is refused.
            if (!tld.all { it in 'a'..'z' }) {
                if (!tld.startsWith("xn--")) return null   // Invalid TLD.
            }
            if (tld in RESERVED) return null
            return h
        }

        /** The host of a query that contains a dot, or null. */
        fun website(query: String): String? {
            val q = query.trim()
            // host() would refuse a dotless query anyway; this returns early without parsing.
            if ("." !in q) return null
            return host(q)
        }

        /** RFC 1123 label (ASCII only). */
        private fun isLabel(label: String): Boolean {
            if (label.length !in 1..63) return false
            if (label.startsWith("-") || label.endsWith("-")) return false
            return label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }

        /** Reserved offline names, never accepted as a TLD. */
        private val RESERVED = setOf(
            "localhost", "local", "test", "invalid", "example", "internal",
        )
    }
}
