package glass.relay.bridge.people

/** The door the answer came back through, so a word is only accepted on the route it was asked for. */
enum class LineRoute { BUY, RELEASE, CALL, DECIDE, SETTINGS }
