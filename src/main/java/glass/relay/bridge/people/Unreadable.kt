package glass.relay.bridge.people

/** Typed decode failure. */
class Unreadable : Exception()
