package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * A sign-in the bridge is currently running: either an opaque authorize location or a device code the user enters on a verification page.
 * [matches] is how quick-look finds it.
 */
data class ConnectorSignInRow(
	val id: ConnectorID,
	val title: String,
	val authorizeURL: String = "",
	val userCode: String = "",
	val verificationURI: String = "",
	val verificationURIComplete: String = "",
	val note: String = "",
	val expiresAtMs: Long? = null,
) {
	/** The desktop is actually WAITING on this sign-in (an opaque location, or a typed code at a known page). */
	val isWaiting: Boolean get() = authorizeURL.isNotEmpty() || (userCode.isNotEmpty() && verificationURI.isNotEmpty())

	/** A device-code sign-in: a user code plus the page to enter it on. */
	val isDeviceCode: Boolean get() = userCode.isNotEmpty() && verificationURI.isNotEmpty()

	/** The first non-empty link to open, or `null` when there is none. */
	val openURL: String? get() = when {
		// An opaque authorize location wins over device-code pages. The complete verification URI
		// (which carries the user code) comes before the bare page.
		authorizeURL.isNotEmpty() -> authorizeURL
		verificationURIComplete.isNotEmpty() -> verificationURIComplete
		verificationURI.isNotEmpty() -> verificationURI
		else -> null
	}

	/** Does this sign-in answer to a quick-look query? The title and the connector kind both count; a blank query matches everything. */
	fun matches(query: String): Boolean {
		// A blank or whitespace-only query returns early as a match. Both sides are folded the
		// same way before comparing.
		val q = query.trim().fold().ifEmpty { return true }
		return title.fold().contains(q) || id.kind.fold().contains(q)
	}

	companion object {
		fun decode(o: JSONObject?): ConnectorSignInRow? {
			o ?: return null
			val id = ConnectorID.parse(o.str("connector")) ?: return null
			return ConnectorSignInRow(
				id = id,
				title = o.str("title").nonEmpty() ?: id.kind,
				authorizeURL = o.str("authorize_url").orEmpty(),
				userCode = o.str("user_code").orEmpty(),
				verificationURI = o.str("verification_uri").orEmpty(),
				verificationURIComplete = o.str("verification_uri_complete").orEmpty(),
				note = o.str("note").orEmpty(),
				expiresAtMs = o.long_("expires_at")?.takeIf { it > 0 },
			)
		}
	}
}
