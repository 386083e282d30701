package glass.relay.app.ui

/**
 * A work state: on, working, or off.
 */
enum class StateKind { On, Working, Off }
