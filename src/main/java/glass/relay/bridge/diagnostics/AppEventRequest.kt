package glass.relay.bridge.diagnostics

/**
 * A request handed to the HTTP client: target url, headers, body, timeout and method. [method] defaults to POST.
 */
class AppEventRequest(
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    val timeoutMs: Int = 30_000,
    val method: String = "POST",
)
