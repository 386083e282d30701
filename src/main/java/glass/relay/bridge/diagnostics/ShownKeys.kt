package glass.relay.bridge.diagnostics

import glass.relay.bridge.accounts.Said

object ShownKeys {
    /** The Shown key for a said fact: a key's name lowercased, with matches of the key
     *  pattern replaced by '_', capped at 48 characters; a box's fact has a fixed key. */
    fun said(said: Said): String = when (said) {
        is Said.Key -> said.name.lowercase()
            .replace(Regex(""), "_").take(48)
        is Said.Box -> "accounts.box_said"
    }
}
