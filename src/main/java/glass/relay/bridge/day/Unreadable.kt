package glass.relay.bridge.day

/**
 * The reason something couldn't be read, given in [what].
 */
class Unreadable(what: String) : Exception(what)
