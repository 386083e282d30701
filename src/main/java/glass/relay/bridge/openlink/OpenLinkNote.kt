package glass.relay.bridge.openlink

/** The note a laid-down link shows in the shade: what tapping it does,
 *  what the link is, and the link itself for the tap to carry. Pure over strings. */
data class OpenLinkNote(val title: String, val body: String, val link: String) {
    companion object {
        /** The note's identifier, tagged for, and read back by, the link opener. */
        const val IDENTIFIER = "relay.open.link"

        /** The extras key the link rides on the note. */
        const val LINK_KEY = "relay_open_link"
        /**
         * Only the body's last fallback is clipped to this; the note's `link` is kept whole for
         * the tap.
         */
        const val LONGEST_SHOWN_LINK = 120

        /** The tap title comes from the app the laying agent named. The body is the
         *  agent's title, else the link's host without "www.", else the named app (or
         *  the known app for the link's scheme), else the link clipped for showing.
         *  `language` selects the language of the tap title. */
        fun make(request: OpenLinkRequest, link: String, language: String?): OpenLinkNote {
            val words = OpenLinkWords(language)
            val scheme = OpenLinkRules.scheme(link) ?: ""
            // The agent's own word for the app when it gave one, else the known app
            // for the link's scheme.
            val app = request.app.ifEmpty { OpenLinkRules.knownApp(scheme) ?: "" }
            val host = (LinkAddress.of(link)?.host ?: "").removePrefix("www.")
            val body =
                if (request.title.isNotEmpty()) request.title
                else if (host.isNotEmpty()) host
                else app.ifEmpty { link.take(LONGEST_SHOWN_LINK) }
            // The tap title takes only the app the agent named, never the scheme's known app,
            // which feeds the body alone.
            return OpenLinkNote(words.tapTitle(request.app), body, link)
        }

        /** The link a note carries if it's a laid-down Open link, else null — tells the
         *  tap path which opener this note is. */
        fun link(identifier: String?, extras: Map<String, *>): String? =
            if (identifier != IDENTIFIER) null
            else (extras[LINK_KEY] as? String)?.takeIf { it.isNotEmpty() }
    }
}
