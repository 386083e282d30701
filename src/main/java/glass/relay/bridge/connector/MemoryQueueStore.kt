/*
 * Holds queue records in memory: append stores a copy keyed by id, remove drops it, markDelivered
 * logs the id, and load returns pending records sorted by sequence plus delivered ids.
 */
package glass.relay.bridge.connector

import java.io.IOException

/**
 * In-memory [QueueStore]. [appendFails] makes [append] throw `IOException`.
 */
class MemoryQueueStore(var appendFails: Boolean = false) : QueueStore {
    /**
     * Keyed by id, so re-appending an id replaces the record but keeps its original position in
     * persistedIds.
     */
    private val pending = LinkedHashMap<String, StoredRecord>()
    private val delivered = ArrayList<String>()

    override fun load(): QueueStore.Restored =
        QueueStore.Restored(pending.values.sortedBy { it.sequence }, delivered.toList())

    @Throws(IOException::class)
    override fun append(record: StoredRecord) {
        if (appendFails) throw IOException("store: append failed")
        // Copies the body array so later changes to the caller's array leave the stored record
        // unchanged.
        pending[record.id] = record.copy(body = record.body.copyOf())
    }

    override fun remove(id: String) {
        pending.remove(id)
    }

    override fun markDelivered(id: String) {
        delivered.add(id)
    }

    /** View of what is actually persisted, independent of [load]'s sort. */
    val persistedIds: List<String> get() = pending.keys.toList()
}
