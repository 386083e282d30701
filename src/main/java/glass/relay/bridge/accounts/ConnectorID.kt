package glass.relay.bridge.accounts

import java.util.Locale

/**
 * One connector's identity: a connector ``kind`` plus an optional ``account``
 * that names WHICH instance of that kind this is.
 *
 * The empty account is the default instance: a key with no account reads back
 * EXACTLY as its kind (``ConnectorID("icloud").key == "icloud"``).
 *
 * Parsing rules: the ``/`` separates kind from account, more than one ``/``
 * is refused, and a kind or account that isn't a usable identifier
 * (ASCII ``[a-z0-9-_.]`` after lowercasing) is refused rather than guessed apart.
 */
data class ConnectorID(val kind: String, val account: String = "") {

    /** The stable identity string: the bare kind for the default account,
     *  ``kind/account`` otherwise. Round-trips through ``parse``. */
    val key: String
        get() = if (account.isEmpty()) kind else "$kind/$account"

    /** The account name a reader looks at, or null for the default account. */
    val label: String?
        get() = account.takeIf { it.isNotEmpty() }

    /** The name a reader looks at: a real brand/product spelling where one is
     *  known (GitHub, iCloud, LinkedIn — never ``Github``), else a word-capitalized
     *  reading of the kind split on ``- _ .`` (``claude-code`` → ``Claude
     *  Code``, ``memory-lens`` → ``Memory Lens``). */
    val displayName: String
        get() {
            // A known brand spelling wins outright, and the word split below is only the fallback.
            val brand = SPELLINGS[kind]
            if (brand != null) return brand
            val words = kind.split('-', '_', '.').filter { it.isNotEmpty() }
            // A kind made only of separators, such as "--", has no words and is shown unchanged.
            return if (words.isEmpty()) kind
            else words.joinToString(" ") { it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) }
        }

    /** Is this kind one of the parts of the relay ([RELAY_PARTS])? */
    val isPartOfRelay: Boolean
        get() = kind in RELAY_PARTS

    /** Is this one of the capture tiers ([TILES])? */
    val isTile: Boolean
        get() = kind in TILES

    companion object {
        /** Brand/product spellings the display name can't reconstruct from the kind. */
        private val SPELLINGS = mapOf(
            "github" to "GitHub", "hubspot" to "HubSpot", "linkedin" to "LinkedIn",
            "youtube" to "YouTube", "openai" to "OpenAI", "icloud" to "iCloud",
        )

        /** The capture-tier kinds. */
        val TILES = setOf("fitness", "growth")

        /** Parts of the relay: the capture tiers plus the relay's tool and
         *  connector kinds. */
        val RELAY_PARTS: Set<String> = TILES + setOf(
            "agents", "signin", "voice", "scratch", "goals", "memory", "runtimes",
            "translate", "mail", "phone", "day", "relay-skills", "project", "glasses", "sound",
            "location", "computer", "browser", "screen", "claude_code",
            "style", "scrape", "publish", "generate", "media", "video", "domain",
            "revenue", "moves", "taxes", "actions",
        )

        /**
         * Parse a handler label / picker value into an id: the value is trimmed
         * and lowercased, the ``/`` separates kind from account, and a kind or
         * account that isn't a usable identifier yields null. Blank → null;
         * more than one ``/`` → null.
         */
        fun parse(raw: String?): ConnectorID? {
            // Null, blank and whitespace-only input all become the empty label and are refused
            // next.
            val label = raw?.trim()?.lowercase().orEmpty()
            if (label.isEmpty()) return null
            // A trailing slash leaves an empty account, so "icloud/" parses to the default
            // instance with key "icloud". A leading slash leaves an empty kind, which is refused.
            val parts = label.split("/")
            if (parts.size > 2) return null
            val kind = parts[0]
            val account = if (parts.size == 2) parts[1] else ""
            // The empty account is the only non-identifier accepted, and only in the account
            // position.
            return if (usable(kind) && (account.isEmpty() || usable(account)))
                ConnectorID(kind, account)
            else null
        }

        /**
         * Parts are not trimmed after the split, so "a / b" is refused because of its spaces.
         */
        private fun usable(part: String): Boolean =
            part.isNotEmpty() && part.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
    }
}
