package glass.relay.bridge.diagnostics

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Persists the store and resumes the waiting caller with what was dropped.
 */
class PersistNowDroppedRunnable(
    private val done: Continuation<AppEventStore.Dropped>,
    private val store: AppEventStore,
    private val force: Boolean,
    private val inFlightToo: Boolean,
) : Runnable {
    override fun run() {
        // A continuation may be resumed only once, so run this at most once.
        done.resume(store.persist(force, inFlightToo))
    }
}
