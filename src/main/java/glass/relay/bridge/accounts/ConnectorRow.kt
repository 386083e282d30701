package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * A row of the connectors panel: one grant already made.
 *
 * [title] is the row's user-facing name (the connector's display name when the bridge sends none), and [opens] lists what the grant opens.
 *
 * [scopes] / [grantedAtMs] / [lastUsedAtMs] are OPTIONAL STATUS the bridge attaches to a grant; [unused] marks one nothing has used. [grantID] is the bridge's
 * row identity ("" when the bridge sends none).
 */
data class ConnectorRow(
	val id: ConnectorID,
	val title: String,
	val opens: List<String> = emptyList(),
	val scopes: List<String> = emptyList(),
	val grantedAtMs: Long = 0,
	val lastUsedAtMs: Long? = null,
	val lastUsedFor: String? = null,
	val unused: Boolean = false,
	val unusedFor: String? = null,
	/** Computers where this account is reachable. */
	val runtimes: List<String> = emptyList(),
	val write: String? = null,
	val grantID: String = "",
) {
	/** A grant made by policy carries a `policy:` id. */
	val isPolicy: Boolean get() = grantID.startsWith("policy:")
	/**
	 * Policy grants and connectors that are part of relay are both excluded; only the remaining
	 * grants count as accounts.
	 */
	val isAccount: Boolean get() = !isPolicy && !id.isPartOfRelay

	/** A muted follow-up line. `null` when there is nothing worth saying. */
	val footnote: Said? get() = when {
		// Only one footnote is shown: "unused" wins over last-used, which wins over the runtimes
		// list. An unused row without a reason still gets a line.
		unused -> unusedFor?.let { Said.Key("accounts_not_used_in", it) } ?: Said.Key("accounts_not_used_since_connected")
		lastUsedFor != null -> Said.Key("accounts_last_used_for", lastUsedFor)
		runtimes.isNotEmpty() -> Said.Key("accounts_reachable_from", runtimes.joinToString(", "))
		else -> null
	}

	companion object {
		/**
		 * Decode one row; `null` for a missing object, an unknown connector or a revoked grant. Status fields are optional: a row with none decodes with
		 * the defaults.
		 */
		fun decode(o: JSONObject?): ConnectorRow? {
			o ?: return null
			val provider = ConnectorID.parse(o.str("connector")) ?: return null
			// A revoked grant never becomes a row, whatever status fields it carries.
			if (o.bool("revoked") == true) return null
			return ConnectorRow(
				id = provider,
				title = o.str("title").nonEmpty() ?: provider.displayName,
				opens = o.optJSONArray("opens").strings(),
				scopes = o.optJSONArray("scopes").strings(),
				grantedAtMs = o.long_("granted_at") ?: 0,
				lastUsedAtMs = o.long_("last_used_at"),
				lastUsedFor = o.str("last_used_for").nonEmpty(),
				unused = o.bool("unused") ?: false,
				unusedFor = o.str("unused_for").nonEmpty(),
				runtimes = o.optJSONArray("runtimes").strings(),
				write = o.str("write").nonEmpty(),
				grantID = o.str("id").orEmpty(),
			)
		}
	}
}
