/*
 * Starts a request trace, opens the connection and tags it with the trace id, then returns both as
 * a Call that forwards the outcome to the trace.
 */
package glass.relay.bridge.diagnostics

/** Открывает HttpURLConnection с трассировкой запроса: id трассы уходит в заголовок X-Relay-Req, ответ и ошибка записываются через [Call]. */
object TracedHttp {

    fun open(
        url: String,
        method: String = "GET",
        boxPath: String? = null,
        events: AppEvents = AppEvents.shared
    ): Call {
        // A box path selects beginBox over beginAny. Either may return null, and later steps then
        // run without tracing.
        val trace = if (boxPath != null) RequestEvents.beginBox(boxPath, method, false, events)
        else RequestEvents.beginAny(url, method, events = events)
        // openConnection does not connect yet, so a failure here, such as a bad URL, is recorded
        // on the trace before rethrowing.
        val connection = try {
            (java.net.URL(glass.relay.bridge.link.ServiceHosts.at(url)).openConnection() as java.net.HttpURLConnection)
        } catch (e: Exception) {
            trace?.failed(e)
            throw e
        }
        trace?.let { connection.setRequestProperty("X-Relay-Req", it.id) }
        return Call(connection, trace)
    }

    class Call(val connection: java.net.HttpURLConnection, private val trace: RequestEvents.Trace?) {
        val requestId: String? get() = trace?.id
        fun answered(status: Int) { trace?.answered(status) }
        fun failed(error: Throwable) { trace?.failed(error) }
    }
}
