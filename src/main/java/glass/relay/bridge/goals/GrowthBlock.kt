package glass.relay.bridge.goals

/** Kinds of growth block, with their wire names. */
enum class GrowthBlock(val wire: String) {
    /**
     * Wire names must stay distinct so each string maps to one kind.
     */
    Channel("channel"), Site("site"), Author("author")
}
