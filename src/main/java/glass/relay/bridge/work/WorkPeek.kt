package glass.relay.bridge.work

import glass.relay.bridge.conversation.Card
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.WorkAge
import java.text.BreakIterator
import java.util.Locale

data class WorkPeek(
    val id: String,
    val name: String,
    val standing: Standing,
    val plan: List<Step>,
    val question: String?,
    /** A question's numbered answers. */
    val answers: List<Answer>,
    /** The job's proposal, present only while the board holds it open. */
    val reply: WorkProposal?,
    val trust: Trust,
    val steerable: Boolean,
    val output: WorkOutput?,
    /** The session the job opens, if any. */
    val opensJob: String? = null,
) {
    data class Standing(
        /** The machine's display name. */
        val place: String?,
        val state: StateWords,
        val age: WorkAge?,
    )

    /** The job states, spoken. */
    enum class StateWords {
        WaitingItsTurn, Working, WaitingOnYou, WaitingOnSomeone,
        ReadyToLookAt, Done, DidntFinish, Stopped,
    }

    data class Step(val id: String, val title: String, val state: State) {
        /** The plan step's lane keys; anything unknown falls to todo. */
        enum class State(val wire: String) {
            Todo("todo"),
            Doing("doing"),
            Done("done"),
            ;
            companion object {
                fun of(wire: String?): State = entries.firstOrNull { it.wire == wire } ?: Todo
            }
        }
    }

    data class Answer(
        val number: Int,
        val label: String,
        /** Where the answer comes from: a card button or a pending session choice. */
        val source: Source,
    ) {
        /** The answer's positional number as a key. */
        val id: String get() = number.toString()

        sealed class Source {
            data class Button(val card: String, val control: String) : Source()
            data class Choice(val request: String, val option: String) : Source()
        }
    }

    companion object {
        /**
         * The peek for one Work root. Reads the current board (for the open proposal,
         * the output, and trust), the job's session (for pending choices), and the
         * job's card (for its answers).
         */
        fun of(
            job: WorkJob,
            work: WorkBoardState,
            session: AgentSession? = null,
            card: Card? = null,
            nowMs: Long = System.currentTimeMillis(),
        ): WorkPeek {
            // Takes the first output id the board actually holds and skips ids it doesn't know.
            val output = job.outputs.orEmpty().firstNotNullOfOrNull { work.outputs[it] }
            // A proposal in any state other than "open" yields no reply, which makes send return
            // null.
            val reply = job.proposal?.let { work.proposals[it] }?.takeIf { it.state == "open" }
            return WorkPeek(
                id = job.id,
                name = WorkWords.name(job).orEmpty(),
                standing = standing(job, nowMs),
                plan = plan(job.plan.orEmpty()),
                question = if (job.state == "waiting_you") WorkWords.words(job.question) else null,
                answers = if (job.state == "waiting_you") answers(session, card) else emptyList(),
                reply = reply,
                trust = Trust.of(job.trust ?: work.trust),
                steerable = job.steerable == true,
                output = output,
                opensJob = WorkWords.opensSession(job),
            )
        }

        fun standing(
            job: WorkJob,
            nowMs: Long = System.currentTimeMillis(),
        ): Standing {
            // Attention time wins over the update time. A zero or negative stamp gives no age at
            // all.
            val dated = job.attentionAt ?: job.updatedAt
            return Standing(
                place = place(job.machine),
                state = stateWords(job),
                age = dated?.takeIf { it > 0 }?.let { WorkAge.of(it, nowMs) },
            )
        }

        /** Known Mac model keys read as their product names; anything else reads as written. */
        fun place(machine: String?): String? = WorkWords.words(machine)?.let(::machineName)

        fun machineName(raw: String): String {
            val machine = raw.trim()
            // Lowercased with the root locale and spaces turned to hyphens, so "MacBook Pro" and
            // "macbook-pro" both match. Other values come back trimmed but in their own case.
            return when (machine.lowercase(Locale.ROOT).replace(" ", "-")) {
                "macbook" -> "MacBook"
                "macbook-pro" -> "MacBook Pro"
                "macbook-air" -> "MacBook Air"
                "imac" -> "iMac"
                "mac-mini", "macmini" -> "Mac mini"
                "mac-studio" -> "Mac Studio"
                "mac-pro" -> "Mac Pro"
                "mac" -> "Mac"
                else -> machine
            }
        }

        fun stateWords(job: WorkJob): StateWords =
            when (job.state) {
                "stopped" -> StateWords.Stopped
                "failed" -> StateWords.DidntFinish
                "waiting_other" -> StateWords.WaitingOnSomeone
                "queued" -> StateWords.WaitingItsTurn
                "done" -> StateWords.Done
                "ready" -> StateWords.ReadyToLookAt
                "waiting_you" -> StateWords.WaitingOnYou
                "working" -> StateWords.Working
                else ->
                    if (job.section == "waiting") StateWords.WaitingOnYou else StateWords.Working
            }

        internal fun plan(steps: List<WorkPlanStep>): List<Step> =
            steps.take(20).mapNotNull { step ->
                WorkWords.words(step.title)?.let { Step(step.id, it, Step.State.of(step.state)) }
            }

        /** A question's answers, in order: the session's pending choice when there is
         * one, else the card's buttons that open nothing. Either grid speaks the same
         * positional numbers; the source keeps the machine ids. */
        internal fun answers(
            session: AgentSession?,
            card: Card?,
        ): List<Answer> {
            // Only the first pending request is read. When it has choices, it replaces the card's
            // buttons entirely, numbered from 1.
            val pending = session?.pending?.firstOrNull()
            if (pending != null && pending.choices.isNotEmpty()) {
                return pending.choices.mapIndexed { index, choice ->
                    Answer(index + 1, choice.label, Answer.Source.Choice(pending.id, choice.id))
                }
            }
            // A card with an intent gives no answers, and neither does a missing card.
            if (card == null || card.intent != null) return emptyList()
            var number = 0
            // One counter spans every block, so the numbers keep rising across separate button
            // rows instead of restarting at 1 in each row.
            return card.blocks.flatMap { block ->
                val buttons = (block as? Card.Block.Buttons)?.buttons ?: emptyList()
                // Buttons that open something are left out and take no number, so the numbers stay
                // gapless.
                buttons.filter { it.opens == null }.map { button ->
                    number += 1
                    Answer(number, button.label, Answer.Source.Button(card.id, button.id))
                }
            }
        }

        /** Opening the row marks the job seen and reports the viewing fact. */
        fun opened(id: String, at: Long): List<WorkAct> =
            listOf(
                WorkAct("job.seen", "phone", id),
                WorkAct("voice.viewing", "phone", viewing = WorkViewing(open = true, job = id, at = at)),
            )

        /**
         * This is the counterpart of the viewing fact sent by opened, with viewing set to false.
         */
        fun closed(id: String, at: Long): WorkAct =
            WorkAct("voice.viewing", "phone", viewing = WorkViewing(open = false, job = id, at = at))

        fun trust(trust: Trust, job: String?): WorkAct =
            WorkAct("trust.set", "phone", job.orEmpty(), trust = trust.wire)

        /** Sends only with an open proposal and words; the text is carried only when
         * it differs from the proposal's own. */
        fun send(text: String, using: WorkProposal?): WorkAct? {
            val proposal = using ?: return null
            val words = WorkWords.words(text) ?: return null
            return WorkAct(
                "proposal.send",
                "phone",
                proposal = proposal.id,
                text = words.takeIf { it != proposal.text },
            )
        }

        /** The reply gate: enabled when the open proposal would send, or when the job
         * is steerable and there are words. */
        fun sends(
            text: String,
            using: WorkProposal?,
            steerable: Boolean,
        ): Boolean = send(text, using) != null || (steerable && WorkWords.words(text) != null)

        fun stop(id: String): WorkAct = WorkAct("job.stop", "phone", id)

        fun rename(id: String, to: String): WorkAct? {
            val name = WorkWords.words(to) ?: return null
            // The new name is capped at 80 characters.
            return WorkAct("job.rename", "phone", id, name = characters(name, 80))
        }

        /** Caps text to n user-perceived characters. */
        internal fun characters(text: String, n: Int): String {
            // Counting runs over user-perceived characters, so a letter with a combining mark
            // counts as one and is never split. Text with n or fewer characters comes back whole.
            val breaks = BreakIterator.getCharacterInstance()
            breaks.setText(text)
            var end = breaks.first()
            // Each step moves end past one more character. With n = 80, end stops after the 80th
            // character, and a DONE before that returns the text unchanged.
            repeat(n) {
                val next = breaks.next()
                if (next == BreakIterator.DONE) return text
                end = next
            }
            return text.substring(0, end)
        }
    }
}
