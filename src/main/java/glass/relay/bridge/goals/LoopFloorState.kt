/*
 * Floor states, each tied to a wire word. This enum has no lookup of its own.
 */
package glass.relay.bridge.goals

enum class LoopFloorState(val wire: String) {
    Held("held"),
    Close("close"),
    Bent("bent"),
    Crossed("crossed"),
    Unknown("unknown"),
}
