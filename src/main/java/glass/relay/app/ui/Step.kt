package glass.relay.app.ui

/** A step's direction. */
private enum class Step { Less, More }
