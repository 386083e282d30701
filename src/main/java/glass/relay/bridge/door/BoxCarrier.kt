package glass.relay.bridge.door

/** How a box request is carried: plain HTTP straight to the box, or the relay
 *  tunnel. The request path builds in terms of this alone and never learns which. */
interface BoxCarrier {
    /**
     * Non-null once this carrier can no longer carry. BoxDoor.isOpen reads it.
     */
    val failure: DoorFailure?

    /** Start a request, answering on [sink]. Returns the id [cancel] takes. */
    fun start(
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        sink: TunnelSink,
    ): String

    fun cancel(id: String)

    /**
     * BoxDoor calls this once, after closing its loopback door.
     */
    fun close()
}
