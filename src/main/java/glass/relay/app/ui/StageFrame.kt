package glass.relay.app.ui

/**
 * One stage frame, with whether it is still connecting and whether it can't be shown.
 */
class StageFrame(
    val frame: BrowserFrame?,
    val connecting: Boolean,
    val cantShow: Boolean,
)
