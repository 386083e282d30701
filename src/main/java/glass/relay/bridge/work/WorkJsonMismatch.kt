package glass.relay.bridge.work

/** A present key of the wrong JSON type. */
class WorkJsonMismatch : RuntimeException()
