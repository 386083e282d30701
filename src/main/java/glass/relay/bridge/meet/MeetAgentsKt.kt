/*
 * Picks the URL a waiting sign-in row can open: the authorize URL first, then the complete
 * verification URI, else null.
 */
@file:JvmName("MeetAgentsKt")

package glass.relay.bridge.meet

import glass.relay.bridge.accounts.ConnectorSignInRow

val ConnectorSignInRow.opensByItself: String? get() {
    if (!isWaiting) return null
    if (authorizeURL.isNotEmpty()) return authorizeURL
    return verificationURIComplete.takeIf { it.isNotEmpty() }
}
