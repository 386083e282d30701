package glass.relay.bridge.diagnostics

/** The flavor of a seen tap; [wire] is the value it is sent as. */
enum class AppEventTapStyle(val wire: String) {
    /**
     * Only [wire] is sent, so case names can change freely.
     */
    Tile("tile"),
    Pill("pill"),
    Flat("flat"),
    Plain("plain"),

    Row("row"),

    Swipe("swipe"),

    Refresh("refresh"),

    Menu("menu"),

    Link("link"),

    Button("button"),
}
