package glass.relay.app.ui

import kotlin.Pair

/** Runs the read for a send inside the sending coroutine. */
internal suspend fun readForSend(read: () -> Pair<ByteArray, String>) = read()
