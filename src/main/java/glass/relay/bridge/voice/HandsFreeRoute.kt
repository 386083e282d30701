package glass.relay.bridge.voice

/**
 * Which hands-free port a call to the glasses goes on, and what a routed port means as a
 * microphone source. Pure Kotlin: the ports come from the phone's audio devices.
 */
object HandsFreeRoute {

    /**
     * The glasses' hands-free port to put a call on, or null when the glasses offer none. Among
     * several, the lowest id wins, as [GlassesHeadsets.offered] orders them.
     */
    fun preferred(ports: List<AudioInputPort>, pairedGlasses: String?): AudioInputPort? =
        GlassesHeadsets.offered(ports, pairedGlasses).firstOrNull()

    /**
     * What is heard through [port]: the glasses for a hands-free port named like them, the phone
     * for a built-in one, and any other attached microphone as [MicrophoneSource.Wired].
     */
    fun source(port: AudioInputPort): MicrophoneSource = when {
        port.kind == MicPortKind.HandsFree && PhoneRoute.isGlasses(port.name, null) -> MicrophoneSource.Glasses(port.name)
        port.kind == MicPortKind.BuiltIn -> MicrophoneSource.Phone
        else -> MicrophoneSource.Wired(port.name)
    }

    /** Whether a port with [id] is still among [ports]. */
    fun stillOffered(id: String, ports: List<AudioInputPort>): Boolean = ports.any { it.id == id }
}
