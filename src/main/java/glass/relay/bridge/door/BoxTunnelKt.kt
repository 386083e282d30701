@file:JvmName("BoxTunnelKt")

package glass.relay.bridge.door

/** Buffered, blocking convenience over [BoxCarrier.start]. */
fun BoxCarrier.fetch(
    method: String,
    path: String,
    headers: Map<String, String> = emptyMap(),
    body: ByteArray? = null,
    timeoutMs: Long = 30000,
    maxBytes: Int = 16 * 1024 * 1024,
): BoxResult {
    val collected = Collected(maxBytes)
    // A refused start returns an empty id, which makes the cancels below do nothing.
    val id = start(method, path, headers, body, collected)
    // A false result means the timeout passed first.
    if (!collected.await(timeoutMs)) {
        cancel(id)
        collected.fail(DoorFailure.TimedOut)
    }
    // Tell the box to stop sending a response that outgrew maxBytes.
    if (collected.overflowed) cancel(id)
    return collected.result()
}
