package glass.relay.bridge

import glass.relay.bridge.storage.StoragePolicy

/**
 * Answers questions about the disk used for recordings: free space and
 * what is already stored.
 */
interface DiskProbe {
    /**
     * Both calls suspend, so they must run inside a coroutine.
     */
    suspend fun diskInfo(): StoragePolicy.DiskSnapshot
    suspend fun inventory(): StoragePolicy.Inventory
}
