package glass.relay.bridge.steer

/** Where a tab's page is. */
enum class PlaceKind(val wire: String) {
    /**
     * Each wire string is its name in lowercase; keep that when adding a place.
     */
    TAB("tab"), PAGE("page"), SHEET("sheet"), COVER("cover"),
    ALERT("alert"), PICKER("picker"), VIEWER("viewer")
}
