package glass.relay.bridge.voice

import glass.relay.bridge.glasses.GlassesModel

/**
 * Phone voice routing selection logic.
 *
 * Turns the phone's [AudioInputPort]s and playback [Output] devices into a
 * capture pick, a follow-the-output pick, a conversation device and a route
 * classification. Pure Kotlin, no Android types.
 *
 * `isGlasses` recognizes the glasses through [GlassesModel], a name that
 * mentions "Relay", or the paired glasses' name.
 */
object PhoneRoute {

    /**
     * A playback device as seen by the routing logic.
     * - [kind] is the device's category.
     * - [name] is the device's name.
     */
    data class Output(val kind: Kind, val name: String) {
        enum class Kind { BuiltInSpeaker, BuiltInReceiver, Bluetooth, CarAudio, Wired, Other }
    }

    /** Is this [name] the glasses, by product rule or by paired name? */
    fun isGlasses(name: String, pairedName: String?): Boolean =
        GlassesModel.of(name) != null ||
            name.contains("Relay", ignoreCase = true) ||
            // The paired name is trimmed and compared ignoring case.
            (!pairedName.isNullOrBlank() && name.equals(pairedName.trim(), ignoreCase = true))

    /**
     * Input to pick instead of the glasses' hands-free mic. Returns null unless
     * a hands-free port belonging to the glasses is offered.
     *
     * When a live [output] is known and has a matching input ([input]), that
     * input wins. Otherwise the lowest-id port is taken from, in order: other
     * hands-free ports, Car, Wired, BuiltIn.
     */
    fun preferredInput(
        ports: List<AudioInputPort>,
        pairedGlasses: String?,
        output: Output? = null,
    ): AudioInputPort? {
        val hands = ports.filter { it.kind == MicPortKind.HandsFree }
        // Nothing moves unless a glasses hands-free mic is among the ports. Without one, the
        // caller keeps its current capture even if better ports exist.
        if (hands.none { isGlasses(it.name, pairedGlasses) }) return null
        // input() returns null for the glasses' own output and for built-in or other outputs, so
        // those cases fall through to the fixed order below.
        output?.let { input(it, ports, pairedGlasses) }?.let { return it }
        // The glasses are filtered out here so that another hands-free headset is preferred over
        // them.
        hands.filter { !isGlasses(it.name, pairedGlasses) }.minByOrNull { it.id }?.let { return it }
        ports.filter { it.kind == MicPortKind.Car }.minByOrNull { it.id }?.let { return it }
        ports.filter { it.kind == MicPortKind.Wired }.minByOrNull { it.id }?.let { return it }
        return ports.filter { it.kind == MicPortKind.BuiltIn }.minByOrNull { it.id }
    }

    /**
     * The capture that goes with the [output], or null when nothing qualifies.
     * A foreign Bluetooth sink takes the hands-free port of the same name, a car
     * sink a car port, a wired sink a wired port (lowest id first). The glasses,
     * the built-in outputs and other devices have no matching input.
     */
    internal fun input(output: Output, ports: List<AudioInputPort>, pairedGlasses: String?): AudioInputPort? {
        return when (output.kind) {
            Output.Kind.Bluetooth -> {
                // This return leaves input() at once and skips minByOrNull, so the glasses' own
                // output never maps to a port.
                if (isGlasses(output.name, pairedGlasses)) return null
                ports.filter { it.kind == MicPortKind.HandsFree && it.name.equals(output.name, ignoreCase = true) }
            }
            Output.Kind.CarAudio -> ports.filter { it.kind == MicPortKind.Car }
            Output.Kind.Wired -> ports.filter { it.kind == MicPortKind.Wired }
            Output.Kind.BuiltInSpeaker, Output.Kind.BuiltInReceiver, Output.Kind.Other -> return null
        }.minByOrNull { it.id }
    }

    /**
     * The capture following the playback [output], or null when there is no
     * output or nothing qualifies (see [input]).
     */
    fun followingOutput(output: Output?, ports: List<AudioInputPort>, pairedGlasses: String?): AudioInputPort? {
        // A null output gives null here, while preferredInput treats a null output as "use the
        // fixed order".
        if (output == null) return null
        return input(output, ports, pairedGlasses)
    }

    /**
     * The port to move to when the live capture is the glasses' hands-free
     * mic, or null to stay put.
     */
    fun awayFromTheGlasses(
        live: AudioInputPort?,
        offered: List<AudioInputPort>,
        pairedGlasses: String?,
    ): AudioInputPort? {
        if (live == null || live.kind != MicPortKind.HandsFree || !isGlasses(live.name, pairedGlasses)) return null
        // No output is passed, so the output-matching step is skipped and only the fixed order
        // applies.
        return preferredInput(offered, pairedGlasses)
    }

    /**
     * The device that carries the conversation: the phone's route when the
     * transport is the phone or a foreign Bluetooth, car or wired output is
     * active; the glasses when connected and not known to be off; otherwise
     * the phone itself or its route.
     */
    fun conversation(
        glassesConnected: Boolean,
        glassesWorn: Boolean?,
        transportIsPhone: Boolean,
        output: Output?,
        pairedGlasses: String?,
    ): ConversationDevice {
        if (transportIsPhone) return ConversationDevice.PhoneRoute
        val pairedBt = output?.kind == Output.Kind.Bluetooth && isGlasses(output.name, pairedGlasses)
        if (output != null && !pairedBt) {
            when (output.kind) {
                // Built-in and other outputs do not claim the conversation, so the glasses state
                // below decides.
                Output.Kind.BuiltInSpeaker, Output.Kind.BuiltInReceiver, Output.Kind.Other -> Unit
                // Foreign Bluetooth, car audio or wired output: the reply takes the phone's route.
                else -> return ConversationDevice.PhoneRoute
            }
        }
        // Connected glasses take the conversation unless known not to be worn.
        return when {
            // An unknown worn state (null) counts as worn. Only an explicit false keeps the
            // conversation off the glasses.
            glassesConnected && glassesWorn != false -> ConversationDevice.Glasses
            // Glasses that are connected but not worn, or glasses audio out while the glasses are
            // not connected, leave the conversation on the phone itself.
            glassesConnected || pairedBt -> ConversationDevice.PhoneItself
            else -> ConversationDevice.PhoneRoute
        }
    }

    /**
     * Should the session wait for the glasses? Only when paired glasses are
     * connecting and the transport is not the phone. With no output, the
     * glasses' own Bluetooth output, a built-in or other output it waits; a
     * foreign Bluetooth, car or wired output does not.
     */
    fun waitsForGlasses(
        glassesConnecting: Boolean,
        paired: Boolean,
        transportIsPhone: Boolean,
        output: Output?,
        pairedGlasses: String?,
    ): Boolean {
        if (!paired || transportIsPhone || !glassesConnecting) return false
        if (output == null) return true
        // A Bluetooth output is awaited only when it is the glasses themselves.
        if (output.kind == Output.Kind.Bluetooth) return isGlasses(output.name, pairedGlasses)
        return when (output.kind) {
            Output.Kind.BuiltInSpeaker, Output.Kind.BuiltInReceiver, Output.Kind.Other -> true
            // Car audio or wired output: not awaited.
            else -> false
        }
    }

    /** Did the conversation move from the phone itself to the glasses? */
    fun movesToGlasses(openOn: ConversationDevice, nowWould: ConversationDevice): Boolean =
        openOn == ConversationDevice.PhoneItself && nowWould == ConversationDevice.Glasses

    /**
     * Classify the playback output. A Bluetooth device that is not the glasses
     * and a wired device are [Route.Headphones]; no output means the speaker.
     */
    fun route(output: Output?, pairedGlasses: String?): Route = when {
        output == null -> Route.Speaker
        output.kind == Output.Kind.Bluetooth ->
            if (isGlasses(output.name, pairedGlasses)) Route.Glasses else Route.Headphones(output.name)
        output.kind == Output.Kind.CarAudio -> Route.Car(output.name)
        output.kind == Output.Kind.Wired -> Route.Headphones(output.name)
        // The built-in speaker and no output at all both classify as Speaker.
        output.kind == Output.Kind.BuiltInSpeaker -> Route.Speaker
        output.kind == Output.Kind.BuiltInReceiver -> Route.Handset
        else -> Route.Other(output.name)
    }

    /**
     * A short, speakable device name:
     * - an owner prefix ending in "'s " is dropped: **"Owner's Phone"** → **"Phone"**.
     * - an owner suffix starting at " de " / " d'" is cut: **"Buds de Owner"** → **"Buds"**.
     * Longer than 16 characters, it is truncated to 15 plus an ellipsis.
     * Returns null when nothing is left.
     */
    fun shortName(name: String): String? {
        var s = name.trim()
        // Only the first matching mark is applied, and i > 0 needs a non-empty owner. For "Owner's
        // Phone", i = 5 and substring(8) gives "Phone".
        for (mark in listOf("\u2019s ", "'s ")) {
            val i = s.indexOf(mark)
            if (i > 0) { s = s.substring(i + mark.length); break }
        }
        for (mark in listOf(" de ", " d\u2019", " d'")) {
            // The last occurrence is cut, so an owner part containing " de " is removed whole. For
            // "Buds de Owner", i = 4 gives "Buds".
            val i = s.lastIndexOf(mark)
            if (i > 0) { s = s.substring(0, i); break }
        }
        // A name that is blank, or empty after the cuts, ends up here as "" and yields null.
        s = s.trim()
        return when {
            s.isEmpty() -> null
            // Up to 16 characters are kept as is. With 17 or more, the first 15 are kept, trailing
            // spaces are dropped, and the ellipsis is added, for at most 16 characters.
            s.length <= 16 -> s
            else -> s.take(15).trimEnd() + "\u2026"
        }
    }

    /**
     * Route classification. Car, headphones and other devices carry their
     * name; the glasses, the speaker and the handset do not.
     */
    sealed class Route {
        data object Glasses : Route()
        data class Headphones(val name: String) : Route()
        data class Car(val name: String) : Route()
        data object Speaker : Route()
        data object Handset : Route()
        data class Other(val name: String) : Route()

        /** The device's spoken name, or null for the glasses, the speaker and the handset. */
        val wordName: String?
            get() = when (this) {
                is Car -> shortName(name)
                is Headphones -> shortName(name)
                is Other -> shortName(name)
                /**
                 * This `when` has no else branch, so adding a Route subclass requires a branch
                 * here.
                 */
                Speaker, Handset, Glasses -> null
            }
    }

    /** How long to wait for the glasses, in milliseconds. */
    const val GLASSES_WAIT_MS = 6_000L
}
