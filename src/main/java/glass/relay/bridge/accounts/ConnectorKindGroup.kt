package glass.relay.bridge.accounts

/** One connector KIND and its accounts — the unit the grid renders. A kind
 *  with exactly one account renders as a single row; two or more collapse
 *  into one disclosure. */
data class ConnectorKindGroup(
    /** The kind's stable identifier. */
    val id: String,
    /** The kind's name as a reader sees it. */
    val title: String,
    val accounts: List<ConnectorRow>,
) {
    /** More than one account — the disclosure case. */
    val isMultiAccount: Boolean get() = accounts.size > 1
}
