package glass.relay.app.ui

/** Which body is shown. */
internal enum class Shown { Frame, Call, Media, Mark }
