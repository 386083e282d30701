package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One row in the account manager's connected list, decoded from a `connected_apps` atom.
 * A pure value: this decodes it and lays it out.
 *
 * `status` is the state of the sign-in, not of the connector: `active` is in use, `initiated` is a
 * sign-in that was started and not finished, and `expired` / `failed` both need connecting again.
 */
data class ConnectedApp(
    /** The toolkit slug (`"github"`), and this row's key. */
    val toolkit: String,
    /** The label the host sent, or the toolkit's display name when there is none. */
    val title: String,
    val status: Status,
    /** Unix-ms when the sign-in landed; 0 when the atom carries none. */
    val connectedAtMs: Long = 0, 
) {

    /** Sign-in state as the host names it, matched case-insensitively. */
    enum class Status {
        Active, Initiated, Expired, Failed;
    }

    /** The toolkit as a [ConnectorID]. */
    val connectorID: ConnectorID get() = ConnectorID(toolkit)

    /** Whether this row stands for a sign-in that is in use or was started: `active` or `initiated`. */
    val holdsTheSignIn: Boolean get() = status == Status.Active || status == Status.Initiated

    /** Whether the connected list shows this row: a held sign-in, or one that was connected at some point. */
    val isListed: Boolean get() = holdsTheSignIn || connectedAtMs > 0

    /** What the row says beside the name for the states that ask something of the person; null on `active`. */
    val line: Said? get() = when (status) {
        // An active sign-in asks nothing of the person, so the row shows no line.
        Status.Active -> null
        Status.Initiated -> Said.Key("accounts_waiting_approve")
        Status.Expired, Status.Failed -> Said.Key("accounts_needs_connecting_again")
    }

    companion object {
        /**
         * Decodes one `connected_apps` atom, or null when the toolkit will not parse, is
         * account-scoped, or the status is not one of [Status].
         */
        fun decode(o: JSONObject?): ConnectedApp? {
            o ?: return null
            // A slug that ConnectorID.parse rejects drops the whole atom instead of listing it
            // under a raw name.
            val id = ConnectorID.parse(o.str("toolkit")) ?: return null
            // Account-scoped slugs are not listed.
            if (id.account.isNotEmpty()) return null
            // The status is matched by lowercasing both the enum name and the sent value, so
            // "ACTIVE" and "active" both give Active. A missing status compares as an empty
            // string, matches nothing and drops the row.
            val status = Status.entries.firstOrNull {
                it.name.lowercase() == (o.str("status") ?: "").lowercase()
            } ?: return null
            // The toolkit key is the parsed kind, not the raw slug; account-scoped slugs have
            // already been dropped.
            return ConnectedApp(
                toolkit = id.kind,
                // A row with no label of its own falls back to the connector's display name.
                title = (o.str("title") ?: "").trim().ifEmpty { id.displayName },
                status = status,
                // A missing or negative stamp reads as zero.
                connectedAtMs = maxOf(0L, o.long("connected_at") ?: 0L),
            )
        }
    }
}
