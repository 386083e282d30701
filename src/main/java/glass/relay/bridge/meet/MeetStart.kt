package glass.relay.bridge.meet

import glass.relay.bridge.computers.ComputerScreen
import glass.relay.bridge.computers.ComputerVerb
import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.onboarding.ComputerAnswer
import glass.relay.bridge.redeem.OwnerName
import glass.relay.bridge.voice.VoiceDoor
import glass.relay.bridge.wake.AgentName

import org.json.JSONArray
import org.json.JSONObject

/**
 * Not a data class: ownerName and language are normalized in the body, so copy, equals and
 * hashCode are written by hand over the normalized values.
 */
class MeetStart(
    val computer: String?,
    val names: List<String>,
    val computerConnectors: List<String> = emptyList(),
    val mode: MeetMode = MeetMode.VOICE,
    /** Set when the owner chose to resume instead of starting fresh; always sent on the wire. */
    val resume: Boolean = false,
    /** What the owner answered when asked, or null. */
    ownerName: String? = null,
    /** What the phone says, or null. */
    language: String? = null,
    /** How the owner answered "has that computer set up?" – null if not asked here. */
    val computerAnswer: ComputerAnswer? = null,
) {
    /** Normalized once by [OwnerName]; sent as `owner_name` when set. */
    val ownerName: String? = OwnerName.of(ownerName)

    /** Normalized once by [MeetLanguage]; sent as `language` when set. */
    val language: String? = MeetLanguage.of(language)

    /** The move – computer, the agent names heard, mode, `resume`, `defer_chapters` always, `owner_name` when set, `language` when set, and `no_computer` when she answered "no". */
    fun payload(): JSONObject = JSONObject().apply {
        // org.json drops a key that is put with null, so JSONObject.NULL keeps "computer" present
        // when none is set.
        put("computer", computer ?: JSONObject.NULL)
        put("names", JSONArray().apply { names.forEach { put(it) } })
        put("mode", mode.wire)
        put("resume", resume)
        put(DEFER_CHAPTERS_KEY, true)
        if (ownerName != null) put("owner_name", ownerName)
        if (language != null) put("language", language)
        // Any other answer, or no answer, leaves the key out rather than sending false.
        if (computerAnswer == ComputerAnswer.NO_COMPUTER) put("no_computer", true)
    }

    /** The pairings it exercises – browser both ways, computer read, and Claude Code read when listed. Empty with no computer: nothing exists to pair with. */
    val grants: List<Grant>
        get() {
            // With no computer there are no grants and trust is null too, so acts starts at Send.
            val c = computer ?: return emptyList()
            val out = mutableListOf(
                Grant(c, "browser", "read"), Grant(c, "browser", "write"), Grant(c, "computer", "read"),
            )
            // Claude Code gets read access once, when the opened board lists it.
            if (computerConnectors.any { it.lowercase() == "claude_code" }) {
                out += Grant(c, "claude_code", "read")
            }
            return out
        }

    data class Grant(val computer: String, val connector: String, val half: String) {
        fun payload(): JSONObject = ComputerVerb.Allow.payload(computer, connector, half)
    }

    /** The line's string key when there is a computer; null otherwise. */
    val lineKey: String? get() = computer?.let { LINE_COMPUTER_KEY }

    /** The trust record for the grants on this computer, or null with no computer. */
    val trust: JSONObject?
        get() = computer?.let { ComputerTrust.payload(it, on = true, copy = ComputerTrust.MEET_COPY) }

    /** The acts in order: allow (one per grant) → trust (when a computer is set) → send → listen (glasses paired and the mic not denied) → begin conversation → open voice (a plain meet in voice mode) → record met. Null when consent must be asked first. */
    fun acts(
        glassesPaired: Boolean,
        door: VoiceDoor,
        microphone: MeetPermission = MeetPermission.GRANTED,
    ): List<MeetAct>? {
        val t = tap(door)
        // Consent comes before every act. Null means nothing runs, which is not the same as an
        // empty list.
        if (t == Tap.ASK_CONSENT) return null
        return buildList {
            grants.forEach { add(MeetAct.Allow(it)) }
            trust?.let { add(MeetAct.Trust(it)) }
            add(MeetAct.Send(payload()))
            // Any microphone state other than DENIED still listens, as long as glasses are paired.
            if (turnsOnListening(glassesPaired) && microphone != MeetPermission.DENIED) add(MeetAct.Listen)
            add(MeetAct.BeginConversation)
            when (t) {
                Tap.MEET -> if (mode == MeetMode.VOICE) add(MeetAct.OpenVoice)
                // ASK_CONSENT cannot reach here after the early return; it is listed only to keep
                // the when exhaustive.
                Tap.MEET_IN_OPEN_CONVERSATION, Tap.ASK_CONSENT -> {}
            }
            // RecordMet is always queued last, after every other act.
            add(MeetAct.RecordMet)
        }
    }

    /**
     * The already normalized values go back through OwnerName.of and MeetLanguage.of here.
     */
    fun copy(
        computer: String? = this.computer,
        names: List<String> = this.names,
        computerConnectors: List<String> = this.computerConnectors,
        mode: MeetMode = this.mode,
        resume: Boolean = this.resume,
        ownerName: String? = this.ownerName,
        language: String? = this.language,
        computerAnswer: ComputerAnswer? = this.computerAnswer,
    ): MeetStart = MeetStart(computer, names, computerConnectors, mode, resume, ownerName, language, computerAnswer)

    /**
     * Compares the normalized values, so starts built from raw strings that normalize alike are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is MeetStart &&
            other.computer == computer &&
            other.names == names &&
            other.computerConnectors == computerConnectors &&
            other.mode == mode &&
            other.resume == resume &&
            other.ownerName == ownerName &&
            other.language == language &&
            other.computerAnswer == computerAnswer

    override fun hashCode(): Int =
        listOf(computer, names, computerConnectors, mode, resume, ownerName, language, computerAnswer).hashCode()

    /** Log-safe: the owner name is only reported as set or not. */
    override fun toString(): String {
        val owner = if (ownerName == null) "none" else "set"
        val lang = language ?: "none"
        val answer = computerAnswer?.wire ?: "unasked"
        return "MeetStart(computer=$computer, names=$names, mode=$mode, resume=$resume, ownerName=$owner, language=$lang, computerAnswer=$answer)"
    }

    /** The three doors a tap takes. */
    enum class Tap {
        /** Not happening yet – consent must be asked first. */
        ASK_CONSENT,
        /** A plain meeting. */
        MEET,
        /** A meeting inside the conversation that is already open. */
        MEET_IN_OPEN_CONVERSATION,
    }

    companion object {
        /** The agent connectors as [MeetFacts] defines them. */
        val AGENT_CONNECTORS: Set<String> get() = MeetFacts.AGENT_CONNECTORS

        /**
         * With no else branch, a new VoiceDoor fails to compile until it is mapped.
         */
        fun tap(door: VoiceDoor): Tap = when (door) {
            VoiceDoor.AskConsent -> Tap.ASK_CONSENT
            VoiceDoor.Stop -> Tap.MEET_IN_OPEN_CONVERSATION
            // Every other answer is a meeting.
            VoiceDoor.Open, VoiceDoor.AskMicrophone, VoiceDoor.MicrophoneOff, VoiceDoor.ReturnToVoice -> Tap.MEET
        }

        /** May the move start: a computer connected, or a review. */
        fun mayBegin(hasBox: Boolean, review: Boolean): Boolean = hasBox || review

        /** Listening is turned on exactly where glasses are paired. */
        fun turnsOnListening(glassesPaired: Boolean): Boolean = glassesPaired

        /** The string key of the line when a computer is set. */
        const val LINE_COMPUTER_KEY = "meet_start_line_computer"

        /** Sent as true in every payload. */
        const val DEFER_CHAPTERS_KEY = "defer_chapters"

        /** Recorded facts: the computer she met, and that the meeting happened. */
        const val JOINED_KEY = "onboarding.meetComputer"
        const val MET_KEY = "onboarding.met"

        /** The meeting's button and title string keys. */
        const val BUTTON_KEY = "meet_start_button"
        const val TITLE_KEY = "meet_start_title"

        /** Builds the move: the computer joined here (or the first reachable one), the connectors of the opened board when it is that computer, and the owner name. */
        fun of(
            computers: List<JoinedComputer>,
            joinedHere: String?,
            opened: ComputerScreen? = null,
            // A review picks no computer at all.
            review: Boolean = false,
            names: List<String> = AgentName.choices,
            ownerName: String? = null,
        ): MeetStart {
            // Only reachable, non-appliance computers count.
            val reachable = if (review) emptyList()
                else computers.filter { it.reachable && !it.isAppliance }
            // Matched case-insensitively. If joinedHere names no computer left after filtering,
            // the first remaining one is taken; a review leaves none.
            val selected = joinedHere
                ?.let { name -> reachable.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?: reachable.firstOrNull()
            // Example: selected "Studio" with a board for "studio" takes that board's connectors.
            // A board for another computer, or no board, gives an empty list.
            val company = selected
                ?.name
                // The board must be the computer the grants target; otherwise no connectors are taken.
                ?.takeUnless { opened?.computer.equals(it, ignoreCase = true) == false }
                ?.let { name -> opened?.takeIf { it.computer.equals(name, ignoreCase = true) } }
            return MeetStart(
                computer = selected?.name,
                names = names,
                computerConnectors = company?.rows.orEmpty().map { it.connector },
                ownerName = ownerName,
            )
        }
    }
}
