package glass.relay.bridge.finance

/** The top-line state pill: On / Working / Off. */
enum class FinanceStatePill { On, Working, Off }
