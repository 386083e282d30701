package glass.relay.app.ui

/**
 * The looks of a detail page's pill.
 */
internal enum class DetailPillKind { Primary, Secondary, Plain }
