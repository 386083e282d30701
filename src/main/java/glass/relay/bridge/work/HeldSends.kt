package glass.relay.bridge.work

/**
 * Proposal sends held for later, in first-hold order and unique, kept in a
 * [Store] and drained with [take]. Two holds of one id keep it once.
 */
class HeldSends(private val store: Store) {
    interface Store {
        /** The ids waiting, oldest first. */
        fun read(): List<String>
        fun write(ids: List<String>)
    }

    fun hold(proposal: String) {
        // An empty proposal is dropped without touching the store.
        if (proposal.isEmpty()) return
        val waiting = store.read()
        // One hold per id.
        if (proposal in waiting) return
        // Appending keeps first-hold order; a repeat hold never moves an id later.
        store.write(waiting + proposal)
    }

    /** Hand the waiting sends to the drain and clear the store.
     *  Read-then-write, so a hold between the two loses the id. */
    fun take(): List<String> {
        val waiting = store.read()
        store.write(emptyList())
        return waiting
    }

    companion object {
        const val KEY = "work.heldSends"
    }
}
