package glass.relay.bridge.computers

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * The remove of a named standby: the ask is tracked by the id [ComputerRemoval.asked] records, settled when that id comes
 * back as an ack or an error, and a refusal leaves its fault held against the standby's name.
 */
data class ComputerRemoval(
    private val ask: Ask? = null,
    private val faults: Map<String, Fault> = emptyMap(),
    private val gone: Set<String> = emptySet(),
) {

    /** The id asked, and the standby it was asked about, kept together. */
    data class Ask(val id: String, val computer: String)

    /** The hold on a named standby: ready, removing while its ask stands, refused with its fault, or removed. */
    sealed class Stage {
        object Ready : Stage()

        object Removing : Stage()

        data class Refused(val fault: Fault) : Stage()

        object Removed : Stage()
    }

    /** Why this standby could not go, each with its own line key. */
    enum class Fault(val lineKey: String) {
        Unsupported("computer_remove_unsupported"),
        Failed("computer_remove_failed"),
        Unsent("computer_remove_unsent"),
    }

    /** What one reply did: not this ask's, refused into a fault, or removed with whether the list must be asked for. */
    sealed class Reply {
        object NotOurs : Reply()

        data class Refused(val fault: Fault) : Reply()

        data class Removed(val askList: Boolean) : Reply()
    }

    /** Where remove sits in the named standby's expansion, keyed to whether the standby can be reached. */
    enum class Placement {
        /** The standby does not answer, so remove is offered on its not-answering card. */
        OnNotAnsweringCard,

        /** The standby answers, so remove rests at the foot of its expansion. */
        AtFoot,
    }

    /** Records the ask with [id] for [computer], clearing any fault or removal held for that name. */
    fun asked(computer: String, id: String): ComputerRemoval {
        // A blank name changes nothing. Only one ask stands at a time, so a new ask replaces any
        // earlier one, even one about another standby.
        val key = key(computer) ?: return this
        return copy(ask = Ask(id, key), faults = faults - key, gone = gone - key)
    }

    /** The ask for [computer] could not be sent: it is dropped if it was the standing one, and the name holds [Fault.Unsent]. */
    fun unsent(computer: String): ComputerRemoval {
        val key = key(computer) ?: return this
        // An ask standing for a different standby is kept. Only this name picks up the fault.
        return copy(ask = if (ask?.computer != key) ask else null, faults = faults + (key to Fault.Unsent))
    }

    /** Whether [re] answers the standing ask. */
    fun owns(re: String): Boolean = ask?.id == re

    /** The id's ack removed the standby; the list need not be asked for again. */
    fun acked(re: String): Pair<ComputerRemoval, Reply> =
        ask?.takeIf { it.id == re }?.let { finish(it.computer) to Reply.Removed(askList = false) } ?: (this to Reply.NotOurs)

    /**
     * The id's error: not_found means the standby is already gone, so it reads removed and the list is asked for; an unknown
     * type or unsupported reads as unsupported, and any other code as failed. A refusal clears the standing ask.
     */
    fun refused(re: String, code: String): Pair<ComputerRemoval, Reply> {
        // A reply whose id is not the standing ask's leaves the state untouched, so late or stray
        // replies cannot settle a newer ask.
        val ask = ask?.takeIf { it.id == re } ?: return this to Reply.NotOurs

        return when (code) {
            "not_found" -> finish(ask.computer) to Reply.Removed(askList = true)
            "unknown_type", "unsupported" ->
                copy(ask = null, faults = faults + (ask.computer to Fault.Unsupported)) to Reply.Refused(Fault.Unsupported)

            else -> copy(ask = null, faults = faults + (ask.computer to Fault.Failed)) to Reply.Refused(Fault.Failed)
        }
    }

    /** Forgets the fault and removal held for [computer], keeping any standing ask. */
    fun left(computer: String): ComputerRemoval {
        val key = key(computer) ?: return this
        return copy(faults = faults - key, gone = gone - key)
    }

    /** [computer]'s hold: removed once gone, removing while its ask stands, refused with a held fault, otherwise ready. */
    fun stage(computer: String): Stage {
        val key = key(computer) ?: return Stage.Ready

        return when {
            // Order matters here: a removal outranks a standing ask, and a standing ask outranks a
            // held fault.
            key in gone -> Stage.Removed
            ask?.computer == key -> Stage.Removing
            faults[key] != null -> Stage.Refused(faults[key]!!)
            else -> Stage.Ready
        }
    }

    /**
     * Folds the roster back in: a name the roster holds again is no longer counted as removed, and a standing ask whose
     * standby the roster no longer holds is finished as removed.
     */
    fun apply(envelope: RelayEnvelope): ComputerRemoval {
        // An envelope without a computers array leaves the state as it was.
        val computers = envelope.payloadObject()?.optJSONArray("computers") ?: return this
        val held = buildList {
            for (i in 0 until computers.length()) {
                val entry = computers.opt(i)
                // Entries that are not objects or carry no string name are skipped, and names are
                // keyed the same way as asks.
                val name = (entry as? JSONObject)?.opt("name") as? String
                key(name)?.let { add(it) }
            }
        }.toSet()

        // A name the roster lists again no longer reads as removed.
        val folded = copy(gone = gone - held)
        val ask = folded.ask

        // A roster without the asked standby counts as its removal before any ack. For example,
        // with an ask standing for "studio" and a roster of only "office", "studio" is marked gone
        // and the ask clears.
        return if (ask != null && ask.computer !in held) folded.finish(ask.computer) else folded
    }

    /** The standby's gone: its fault is dropped, it is marked removed, and the ask clears when it was about it. */
    private fun finish(computer: String): ComputerRemoval =
        copy(ask = ask.takeIf { it?.computer != computer }, faults = faults - computer, gone = gone + computer)

    companion object {
        const val ACTION_KEY = "computer_remove"
        const val CONFIRM_LINE_KEY = "computer_remove_line"
        const val CONFIRM_TITLE_KEY = "computer_remove_named"
        const val REMOVING_KEY = "computer_removing"

        /** The payload that asks for the removal of [computer]. */
        fun payload(computer: String): JSONObject = ComputerVerb.Remove.payload(computer)

        /** Where remove is offered, by whether the standby can be reached. */
        fun placement(reachable: Boolean): Placement =
            if (reachable) Placement.AtFoot else Placement.OnNotAnsweringCard

        /** The title [computer] is named by in the confirmation. */
        fun confirmName(computer: String): String = ComputerTitle.of(computer)

        /** The trimmed, lowercase name, or null when nothing is left. */
        private fun key(name: String?): String? = name?.trim()?.lowercase()?.ifEmpty { null }
    }
}
