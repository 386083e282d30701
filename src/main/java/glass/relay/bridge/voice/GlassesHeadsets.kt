/*
 * Picks hands-free mic ports that PhoneRoute treats as glasses, keeping the lowest-id port for
 * each case-insensitive name.
 */
package glass.relay.bridge.voice

object GlassesHeadsets {

    fun offered(ports: List<AudioInputPort>, pairedGlasses: String? = null): List<AudioInputPort> =
        ports.asSequence()
            .filter { it.kind == MicPortKind.HandsFree && PhoneRoute.isGlasses(it.name, pairedGlasses) }
            .sortedBy { it.id }
            .distinctBy { it.name.lowercase() }
            .toList()
}
