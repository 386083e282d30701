package glass.relay.app.ui

import glass.relay.app.RelayApplication

/**
 * The user's relay line in its spelled-out form, or an em dash when no line
 * (or no spelled form) is available.
 */
suspend fun readSpelledLine(
    app: RelayApplication,
): String =
    app.relayLine
        .read()
        .line
        ?.spelled ?: "—"
