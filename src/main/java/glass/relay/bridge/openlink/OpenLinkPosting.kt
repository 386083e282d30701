package glass.relay.bridge.openlink

/** Whether a link's note took. */
enum class OpenLinkPosting { Posted, NotAllowed, Failed }
