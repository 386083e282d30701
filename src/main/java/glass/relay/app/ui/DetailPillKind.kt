package glass.relay.app.ui

/**
 * Private at top level, so only code in this file sees these kinds.
 */
private enum class DetailPillKind { Primary, Secondary, Plain }
