package glass.relay.bridge.people

/**
 * One contact shaped for display: its [identifier], its [name], and the
 * [detail] line shown beside it.
 */
data class ContactRow(
    val identifier: String,
    val name: String,
    val detail: String,
)
