package glass.relay.bridge.viewer

/** One door answer: what it said, and what it sent back. */
class DoorAnswer(val status: Int, val body: ByteArray)
