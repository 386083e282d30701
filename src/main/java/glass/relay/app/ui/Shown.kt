package glass.relay.app.ui

/** Which body is shown. */
private enum class Shown { Frame, Call, Media, Mark }
