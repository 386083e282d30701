package glass.relay.bridge.computers

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-computer learning state, keyed by the trimmed, lowercased name: the
 * answer each listed computer last gave, the asks still in the air, and why
 * the last ask did not teach anything.
 */
data class ComputerLearningBook(
    private val answers: Map<String, Answer> = emptyMap(),
    private val asks: Map<String, Ask> = emptyMap(),
    private val faults: Map<String, Fault> = emptyMap(),
) {

    /**
     * Folds a `computer.list` reply in. Every listed learning is adopted; the
     * asked computer's pending ask and fault are cleared, and a failed reply
     * marks it unreachable. Any other envelope leaves the book unchanged.
     */
    fun apply(envelope: RelayEnvelope): ComputerLearningBook {
        if (envelope.type != "computer.list") return this
        val root = envelope.payloadObject() ?: return this
        val asked = key(root.opt("computer") as? String)
        // A reply is a failed one only when it carries no connectors and a
        // non-blank reason.
        val why = (root.opt("why") as? String)?.trim().orEmpty()
        val connectors = root.opt("connectors")
        // An explicit JSON null for connectors counts the same as a missing key.
        val failed = (connectors == null || connectors == JSONObject.NULL) && why.isNotEmpty()
        val answers = answers.toMutableMap()
        val computers = root.opt("computers") as? JSONArray ?: JSONArray()
        // Set once the asked computer appears in the list, so a failed reply that omits it can
        // still mark it unreachable below.
        var wire = false
        for (i in 0 until computers.length()) {
            val entry = computers.opt(i) as? JSONObject ?: continue
            val name = key(entry.opt("name") as? String) ?: continue
            wire = wire || name == asked
            val adopted = ComputerLearning.decode(entry.opt("learning"))
            // For the asked computer, a null decode replaces even an earlier Said answer.
            if (adopted != null) {
                answers[name] = Answer.Said(adopted)
            } else if (name == asked) {
                // The asked computer listed without learning is unreachable
                // after a failed reply and silent otherwise.
                if (failed) {
                    answers[name] = Answer.Unreachable
                } else {
                    answers[name] = Answer.Silent
                }
            }
            // Other names without learning keep their earlier answer.
        }
        // With no asked computer named, learnings are still adopted but pending asks and faults
        // stay as they were.
        if (asked == null) return copy(answers = answers)
        // A failed reply that does not list the asked computer still marks it
        // unreachable.
        if (!wire && failed) answers[asked] = Answer.Unreachable
        return ComputerLearningBook(
            answers = answers,
            asks = asks - asked,
            // The reply settles the ask, so its fault clears too.
            faults = faults - asked,
        )
    }

    /** Records a sent ask for a computer and clears its previous fault. */
    fun asked(command: ComputerLearnCommand, computer: String, id: String): ComputerLearningBook {
        // A blank name has no key, so nothing is recorded.
        val key = key(computer) ?: return this
        return copy(
            asks = asks + (key to Ask(id, command)),
            faults = faults - key,
        )
    }

    /**
     * The ask could not be sent because there was no connection: it is
     * dropped and the computer gets a [LearningFault.NotConnected] fault.
     */
    fun unsent(computer: String): ComputerLearningBook = key(computer).let { key ->
        if (key == null) this else copy(
            asks = asks - key,
            faults = faults + (key to Fault(LearningFault.NotConnected, screen = false)),
        )
    }

    /** Whether a reply id belongs to one of the asks still in the air. */
    fun owns(re: String): Boolean =
        asks.values.any { it.id == re }

    /**
     * A pending ask was refused: it is dropped and turned into a fault. An
     * `unknown_type` refusal means the computer needs an update; any other
     * code means the ask did not work.
     */
    fun refused(re: String, code: String): ComputerLearningBook {
        // An id matching no pending ask leaves the book unchanged; if several asks share the id,
        // the first entry found is refused.
        val key = asks.entries.firstOrNull { (_, ask) -> ask.id == re }?.key ?: return this
        val fault = if (code == "unknown_type") LearningFault.NeedsUpdate else LearningFault.DidNotWork
        // Inside this call asks still means the original map, so the refused ask's screen switch
        // value is read before its removal.
        return copy(
            asks = asks - key,
            faults = faults + (key to Fault(
                fault,
                screen = asks[key]?.command?.screenSwitchValue != null,
            )),
        )
    }

    fun card(computer: String): ComputerLearningCard {
        val key = key(computer) ?: return ComputerLearningCard.Hidden
        // A computer never listed and an unreachable one both stay hidden; the shown card carries
        // any pending ask and last fault.
        return when (val answer = answers[key]) {
            null, Answer.Unreachable -> ComputerLearningCard.Hidden
            Answer.Silent -> ComputerLearningCard.Silent
            is Answer.Said -> ComputerLearningCard.Shown(
                ComputerLearningShown(
                    answer.learning,
                    asks[key]?.command,
                    faults[key]?.fault,
                    faults[key]?.screen ?: false,
                )
            )
        }
    }

    /** Trim and lowercase; a blank name has no key. */
    private fun key(name: String?): String? =
        name?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** What a computer's last list entry said about its learning. */
    sealed class Answer {
        data class Said(val learning: ComputerLearning) : Answer()
        data object Silent : Answer()
        data object Unreachable : Answer()
    }

    /** One question still in the air. The id is what recognises the reply. */
    data class Ask(val id: String, val command: ComputerLearnCommand)

    /** Why the last ask did not teach anything. */
    data class Fault(val fault: LearningFault, val screen: Boolean)
}
