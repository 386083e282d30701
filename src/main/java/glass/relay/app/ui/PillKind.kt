package glass.relay.app.ui

/** The visual weights a pill can take. */
enum class PillKind {
    Primary,

    Secondary,

    /**
     * For pills that sit on a card surface.
     */
    OnCard,

    Plain
}
