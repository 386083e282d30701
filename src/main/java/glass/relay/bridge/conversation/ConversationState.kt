package glass.relay.bridge.conversation

import glass.relay.bridge.people.NumberProposal
import glass.relay.bridge.shell.Pinned

/**
 * The whole Code screen, as one value.
 *
 * * [working] — an ask is waiting for its first words.
 * * [linkOpen] — the link is believed up.
 * * [sending]/[refused] — user-turn ids being sent and refused.
 * * [composer] — the drafted answer, if any.
 * * [hasReply] — a replied answer waits in [lines].
 * * [retiredReplyValue] — the copyable value from the most recent answer.
 * * [answering] — turns whose answer is on its way.
 * * [cardNotices] — card words by id; absence is idle.
 * * [takes] — approval contexts not shown as lines.
 * * [answerHeld] — the answer is being held.
 * * [approvals] — pending approval requests. [secret] and [number] are the
 *   other prompts.
 * * [handoff] — the captured thing awaiting its destination.
 */
data class ConversationState(
    val lines: List<ConversationLine> = emptyList(),
    val working: Boolean = false,
    val linkOpen: Boolean = false,
    val sending: Set<String> = emptySet(),
    val refused: Set<String> = emptySet(),
    val composer: ComposerNote? = null,
    val hasReply: Boolean = false,
    val answering: Set<String> = emptySet(),
    val cardNotices: Map<String, CardWord> = emptyMap(),
    val takes: CardTakes = CardTakes(),
    val answerHeld: Boolean = false,
    val approvals: List<ApprovalRequest> = emptyList(),
    val secret: SecretRequest? = null,
    val number: NumberProposal? = null,
    val handoff: ClipboardOffer? = null,
    val retiredReplyValue: String? = null,
) {
    /** One pinnable value from this same state. */
    val pinnedValue: Pinned.Value? get() = Pinned.Value.of(handoff, lines, retiredReplyValue)
}
