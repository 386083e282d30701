package glass.relay.app.ui

import glass.relay.bridge.diagnostics.TracedHttp
import glass.relay.bridge.onboarding.DesktopDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The desktop download list, fetched from the network.
 *
 * Read once per process; a failed read leaves the list unread, so a later call
 * tries again.
 */
object DesktopDownloadsList {
  /** Set while a read runs or after one succeeded; cleared again when a read fails. */
  @Volatile private var read = false

  // Starts with the known list and is replaced once a read succeeds.
  private val _latest = MutableStateFlow(DesktopDownloads.KNOWN)
  /**
   * A read-only view; only read() replaces the list.
   */
  val latest: StateFlow<DesktopDownloads> = _latest

  /** Fetches and decodes the list unless it was already read. */
  suspend fun read() {
    if (read) return
    // Set before the fetch, so a call made while a read runs returns at once.
    read = true
    val raw =
      withContext(Dispatchers.IO) {
        // Any failure gives the same answer: no list, and the known one stays.
        // The traced call notes the answer or the failure.
        try {
          val call = TracedHttp.open("https://downloads-host.example/downloads.json")
          val connection = call.connection
          // Timeouts are in milliseconds: connecting and each read wait at most 5 seconds.
          connection.connectTimeout = 5_000
          connection.readTimeout = 5_000
          try {
            val http = connection.responseCode
            call.answered(http)
            // A non-2xx answer gives null, which leaves the known list and clears the flag.
            if (http !in 200..299) return@withContext null
            connection.inputStream.bufferedReader().use { it.readText() }
          } catch (problem: Exception) {
            call.failed(problem)
            // Rethrown after the traced call notes it, so the outer catch turns it into null.
            throw problem
          } finally {
            // Runs on every path, including the early return for a non-2xx answer.
            connection.disconnect()
          }
        } catch (problem: Exception) {
          null
        }
      }
    val parsed = raw?.let { DesktopDownloads.decode(it) }
    // A missing or undecodable answer clears the flag so a later call reads again.
    if (parsed == null) read = false else _latest.value = parsed
  }
}
