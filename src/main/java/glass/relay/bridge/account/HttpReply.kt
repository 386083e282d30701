package glass.relay.bridge.account

/**
 * What the server said back: status, response headers and an optional body.
 * `toString` names only the status, so a reply written to a log does not
 * take its body or headers along.
 */
data class HttpReply(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
) {
    /**
     * Replaces the data-class default, which would print the body and headers.
     */
    override fun toString(): String = "HttpReply($status)"
}
