package glass.relay.bridge.storage

/**
 * The glasses' storage as one reading: the disk's free space and what the recordings on it add
 * up to. [GlassesStorageWords] turns the free space into the words shown.
 */
object StoragePolicy {
    /** The disk as the glasses report it. */
    data class DiskSnapshot(val freeBytes: Long)

    /** Stored bytes by kind, as summed from a file listing. */
    data class Inventory(
        val pendingBytes: Long,
        val uploadedBytes: Long,
        val videoBytes: Long,
        val photoBytes: Long,
    )

    /** One point-in-time reading. */
    data class Assessment(val freeBytes: Long, val inventory: Inventory)

    fun assess(disk: DiskSnapshot, inventory: Inventory): Assessment =
        Assessment(disk.freeBytes, inventory)
}
