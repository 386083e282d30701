package glass.relay.bridge.life

/** One store category: its id, sent back in a [StoreQuery], and its title. */
data class StoreCategory(
    val id: String,
    val title: String,
)
