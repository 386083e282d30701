package glass.relay.bridge.conversation

import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.glasses.SentStill
import glass.relay.bridge.glasses.StillRequest
import glass.relay.bridge.link.Cancellable
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.people.NumberProposal
import glass.relay.bridge.people.NumberProposalAccount
import glass.relay.bridge.people.NumberProposalReply
import glass.relay.bridge.people.NumberProposalSlot

/**
 * The bridge's dialogue with the service, and the report of it. Every read of
 * time goes through the one scheduler.
 *
 * @param link The relayd link. `null` where there is no wire at all.
 * @param scheduler Runs the delayed work and supplies the clock.
 * @param post Every mutation of the dialogue and of handoff state goes through it.
 * @param store `null` where the transcript must not be persisted.
 * @param log The diagnostic channel.
 */
public class ConversationSession(
    private val link: RelaydLink?,
    private val scheduler: LinkScheduler,
    private val post: (() -> Unit) -> Unit,
    private val store: ConversationStore? = null,
    private val log: (String) -> Unit = {},
) : RelaydLink.Listener {

    /** Called with every newly published state. */
    @Volatile public var onChange: ((ConversationState) -> Unit)? = null

    /** Receives the open_url of a card answer that succeeded. */
    @Volatile public var onOpenUrl: ((String) -> Unit)? = null

    /** Asked on every number proposal, never memoised. */
    @Volatile public var numberAccount: () -> NumberProposalAccount = { NumberProposalAccount.SignedOut }

    /** The last published state. */
    @Volatile public var state: ConversationState
        private set

    private var conversation: Conversation
    private var listening: Boolean = false
    private var linkOpen: Boolean = false

    /** envelope id -> the line it was sent under, until `ack` settles the send. */
    private val inFlight: LinkedHashMap<String, String> = LinkedHashMap()
    private val refused: LinkedHashSet<String> = LinkedHashSet()
    private var composer: ComposerNote? = null

    /** envelope id -> the card behind it, until `card.result` or `error` settles the answer. */
    private val answerEnvelopes: LinkedHashMap<String, String> = LinkedHashMap()
    private val answeringCards: LinkedHashSet<String> = LinkedHashSet()
    private val cardNotices: LinkedHashMap<String, CardWord> = LinkedHashMap()
    private var takes: CardTakes = CardTakes()

    private val inbox: ApprovalInbox = ApprovalInbox()
    private val secrets: SecretInbox = SecretInbox()
    private val numbers: NumberProposalSlot = NumberProposalSlot()
    private val handoff: Handoff = Handoff()
    private var handoffCopied: Cancellable? = null
    private var replyValueCopied: Cancellable? = null

    /** The reply value whose Copied hold has run out. */
    private var retiredReplyValue: String? = null

    init {
        // A missing or undecodable store entry starts an empty conversation.
        val decoded = store?.load()?.let { ConversationCodec.decode(it) }
        conversation = (decoded?.let { Conversation.restore(it) } ?: Conversation())
        // Reads the scheduler's clock, so the scheduler must already be usable at construction.
        state = snapshotState()
    }

    /** Starts listening to the link and takes over its current state. */
    public fun attach() {
        val link = this.link ?: return
        // Registering is idempotent, but the link's current state is re-applied on every call.
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        onState(link.currentState)
    }

    /** Stops listening and leaves the transcript on the phone to restore from. */
    public fun detach() {
        // The listener is removed at once, while linkOpen and the save wait for the posted block.
        link?.removeListener(this)
        listening = false
        post {
            linkOpen = false
            // A forced save writes even while lines are unsettled.
            save(force = true)
            publish()
        }
    }

    /** Cuts the last answer from the transcript, fenced by [since]. */
    public fun cutLastAnswer(since: Long) {
        post {
            // cutLastAnswer returns false when nothing was cut, and then nothing is saved or
            // published.
            if (conversation.cutLastAnswer(clock(), since)) {
                save(force = true)
                publish()
            }
        }
    }

    /** A still was sent; Looks that have not claimed one are dropped after a while. */
    public fun sentStill(still: SentStill, request: StillRequest) {
        post {
            if (conversation.sent(still, request, clock()) == null) return@post
            publish()
            // 61 s after this still. The drop reads the clock when it fires, so the cutoff is
            // decided inside Conversation.
            scheduler.schedule(61_000L) {
                post {
                    if (conversation.dropUnclaimedLooks(clock())) publish()
                }
            }
        }
    }

    /** The wearer said something. */
    public fun heard(text: String) {
        post {
            // Text that Conversation does not accept leaves the handoff in place.
            conversation.heard(text, clock()) ?: return@post
            // Speaking takes the handoff off the display.
            dropHandoff()
            save(force = true)
            publish()
        }
    }

    /** The wearer copied the command the handoff is showing. */
    public fun copiedHandoff() {
        post {
            handoff.copied()
            // A repeated copy restarts the five-second hold instead of retiring early.
            handoffCopied?.cancel()
            handoffCopied = scheduler.schedule(COPIED_HOLD_MS) { post { handoff.retire(); publish() } }
        }
    }

    /** The wearer copied this reply value; it retires after [COPIED_HOLD_MS]. */
    public fun copiedReplyValue(line: String) {
        post {
            // Only the latest copy retires. An earlier copy's timer is cancelled, so its value
            // never becomes retiredReplyValue.
            replyValueCopied?.cancel()
            replyValueCopied = scheduler.schedule(COPIED_HOLD_MS) {
                post {
                    retiredReplyValue = line
                    publish()
                }
            }
        }
    }

    /** Takes a showing handoff down because the wearer acted. */
    private fun dropHandoff() {
        if (handoff.showing == null) return
        // Cancelled so that the hold timer does not later retire whatever the handoff shows next.
        handoffCopied?.cancel()
        handoff.wearerSpoke()
    }

    /**
     * Sends a text message.
     *
     * @param text The text to send.
     * @return what happened to the text.
     */
    public fun send(text: String): Composed {
        // Composing runs on the caller's thread, so the result is returned before the posted work
        // has run.
        val composed = Conversation.compose(text)
        post {
            when (composed) {
                is Composed.Ready -> {
                    composer = null
                    val seq = link?.send("message", ConversationFrame.message(composed.text))
                    val line = conversation.wrote(composed.text, clock())
                    if (seq != null && line != null) {
                        // The map keeps insertion order, so at 32 pending sends the oldest is
                        // evicted. A later ack or error for that envelope then finds nothing, and
                        // its line is never flagged as refused.
                        if (inFlight.size >= 32) inFlight.remove(inFlight.keys.first())
                        inFlight[seq] = line.id
                        conversation.expectSeq(seq, line.id)
                    } else if (line != null && link != null) {
                        // No link is not flagged; a send the link refused is.
                        refused.add(line.id)
                    }
                    dropHandoff()
                    save(force = true)
                }
                Composed.Empty -> composer = ComposerNote.Empty
                is Composed.TooLong -> composer = ComposerNote.TooLong(composed.count, composed.limit)
            }
            publish()
        }
        return composed
    }

    /**
     * Sends a message with attachments. The line is written and saved first;
     * the message frame goes out once [sealed] calls back.
     */
    public fun post(
        text: String,
        attachments: List<Attachment>,
        sealed: (seal: () -> Unit) -> Unit,
    ): Composed {
        // Without attachments this is an ordinary send.
        if (attachments.isEmpty()) return send(text)
        val composed = Conversation.compose(text, attachments.size)
        if (composed is Composed.TooLong) {
            post {
                composer = ComposerNote.TooLong(composed.count, composed.limit)
                publish()
            }
            return composed
        }
        // A message with attachments but no text goes out with an empty body.
        val body = (composed as? Composed.Ready)?.text ?: ""
        post {
            composer = null
            val line = conversation.wrote(body, clock(), attachments)
            dropHandoff()
            save(force = true)
            publish()

            val ids = attachments.map { it.id }
            // The line is already written and saved. The message frame and the seq bookkeeping
            // wait until seal is called, and never happen if it is not.
            sealed {
                post {
                    val seq = link?.send("message", ConversationFrame.message(body, ids))
                    if (seq != null && line != null) {
                        // Same cap as in send: the oldest pending envelope is evicted at 32.
                        if (inFlight.size >= 32) inFlight.remove(inFlight.keys.first())
                        inFlight[seq] = line.id
                        conversation.expectSeq(seq, line.id)
                    } else if (line != null && link != null) {
                        refused.add(line.id)
                    }
                    publish()
                }
            }
        }
        // The caller gets Ready even when the text alone was empty, because the attachments carry
        // the message.
        return Composed.Ready(body)
    }

    /**
     * Answers a rendered card. The press values are cleared once the answer
     * has been routed, whatever the route.
     */
    public fun answer(
        cardId: String,
        press: CardPress,
        held: CardLine? = null,
        item: FeedItem? = null,
        jobs: Set<String> = emptySet(),
    ) {
        post {
            // The transcript is searched first. The held card is used only when its line id equals
            // cardId.
            val card = conversation.lines.firstOrNull { it.card?.id == cardId }?.card?.card ?: held?.card?.takeIf { held.id == cardId }
            // This return sits outside the try, so the values are cleared here as well.
            if (card == null) {
                SecretText.clearAll(press.values)
                return@post
            }
            // The finally clears the press values on every path out of this block, including each
            // return@post inside it.
            try {
                // A card that is still awaiting its result is not answered twice. The press values
                // are still cleared.
                if (cardId in answeringCards) return@post
                when (val route = BoxAsk.route(card, press, clock())) {
                    BoxAsk.Route.Answer -> {}
                    BoxAsk.Route.Refused -> return@post
                    is BoxAsk.Route.SignIn -> {
                        // With no link the answer is dropped and the card is not marked as
                        // answering.
                        val seq = link?.send("secret.provide", route.payload) ?: return@post
                        // At more than 16 entries the whole map is cleared, not just the oldest. A
                        // card.result for a cleared envelope then falls back on its own cardId,
                        // and an error for it no longer reaches the card.
                        if (answerEnvelopes.size > 16) answerEnvelopes.clear()
                        answerEnvelopes[seq] = cardId
                        answeringCards.add(cardId)
                        cardNotices.remove(cardId)
                        log("conversation: a sign-in card was answered in secret.provide")
                        publish()
                        return@post
                    }
                }
            } finally {
                SecretText.clearAll(press.values)
            }

            val answer = card.answer(press)
            if (card.check(answer, clock()) != null) return@post
            val seq = link?.send("card.answer", answer.json()) ?: return@post
            if (answerEnvelopes.size > 16) answerEnvelopes.clear()
            answerEnvelopes[seq] = cardId
            answeringCards.add(cardId)
            cardNotices.remove(cardId)
            took(cardId, item, jobs)
            publish()
        }
    }

    /** Records that a card was answered and schedules the expiry of that record. */
    private fun took(cardId: String, item: FeedItem?, jobs: Set<String>) {
        val now = clock()
        val line = conversation.lines.lastOrNull()
        takes = takes.took(cardId, item, now, line?.id, jobs)
        // Fires 20.05 s after the take. A publish happens only if expiry actually changed the
        // takes.
        scheduler.schedule(20_050L) {
            post {
                val again = takes.expire(clock())
                if (again != takes) {
                    takes = again
                    publish()
                }
            }
        }
    }

    /** Sets or, with an empty [emoji], clears the wearer's reaction on a line that has a seq. */
    public fun react(lineId: String, emoji: String) {
        post {
            val line = conversation.lines.firstOrNull { it.id == lineId } ?: return@post
            // Only lines stamped with a seq by message.seq can carry a reaction.
            val seq = line.seq ?: return@post
            if (!Conversation.canReact(line)) return@post
            // An empty emoji clears the reaction; any other value must pass Reaction.isValid.
            if (emoji.isNotEmpty() && !Reaction.isValid(emoji)) return@post
            val envelope = link?.send("reaction.set", Reaction.setFrame(seq, emoji)) ?: return@post
            if (conversation.sent(ReactionFrame(seq, Reaction.By.You, emoji, clock()), envelope)) {
                save(force = true)
                publish()
            }
        }
    }

    /** Forwards the wearer's decision on a pending approval. */
    public fun answerApproval(id: String, decision: ApprovalDecision) {
        post {
            val answer = inbox.answer(id, decision) ?: return@post
            link?.send("consent.decision", answer)
            publish()
        }
    }

    public fun claimNumber(requestID: String): Boolean {
        // claimNumber is called directly, not posted, so the slot is guarded by its own lock on
        // every access.
        return synchronized(numbers) { numbers.claim(requestID) }
    }

    /** Reports the outcome of saving a proposed number. */
    public fun numberSaved(
        requestID: String,
        outcome: MobileNumberOutcome,
        sentence: String?,
    ) {
        post {
            log("RelayNumber: $requestID — ${outcome.logName}")
            link?.send(
                "number.result",
                NumberProposalReply.of(outcome, requestID, sentence).payload,
            )
        }
    }

    /** Declines a number proposal if it can still be claimed, and closes its sheet. */
    public fun declineNumber(requestID: String) {
        post {
            // The claim allows one reply per request. A proposal already claimed for saving is not
            // also declined, but its sheet is still closed.
            if (synchronized(numbers) { numbers.claim(requestID) }) {
                log("RelayNumber: $requestID — declined")
                link?.send("number.result", NumberProposalReply.declined(requestID).payload)
            }
            synchronized(numbers) { numbers.close(requestID) }
            publish()
        }
    }

    /** Closes the number sheet. */
    public fun closeNumber(requestID: String) {
        post {
            synchronized(numbers) { numbers.close(requestID) }
            publish()
        }
    }

    /** Answers the sign-in sheet with the collected values. */
    public fun provideSecret(id: String, values: Map<String, SecretText>) {
        post {
            val reply = secrets.provide(id, values, clock())
            reply?.let { line -> link?.send("secret.provide", line) }
            // No value reaches the log; only the fact that the sheet was answered.
            if (reply != null) log("conversation: the sign-in sheet was answered")
            publish()
        }
    }

    /** Declines the sign-in sheet. */
    public fun declineSecret(id: String) {
        post {
            val reply = secrets.decline(id, clock()) ?: return@post
            link?.send("secret.provide", reply)
            log("conversation: the sign-in sheet was declined")
            publish()
        }
    }

    override fun onState(state: RelaydLink.State) {
        post {
            val isOpen = state == RelaydLink.State.Open
            // Only the closed-to-open transition counts. Answer envelopes are kept, so a late
            // card.result on the new link can still find its card.
            if (isOpen && !linkOpen) {
                // Answers still awaiting a result count as refused on a fresh link.
                for (answerId in answerEnvelopes.values) takes = takes.refused(answerId)
                // Asks the service to replay what the transcript lacks. Merging happens when the
                // "recent" frame arrives.
                link?.send("recent.request", ConversationFrame.recentRequest(conversation.replayRequest))
            } else if (!isOpen && linkOpen) {
                // Persist the transcript when the link goes down.
                save(force = true)
            }
            linkOpen = isOpen
            publish()
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "clipboard.offer" -> {
                val offer = ClipboardOffer.decode(envelope.payload) ?: run {
                    log("Launcher: a clipboard.offer frame carried no usable value; ignoring it")
                    return
                }
                // A new offer cancels the pending hold so that the old timer cannot retire the new
                // offer.
                handoffCopied?.cancel()
                handoff.offered(offer)
                publish()
                return
            }
            "recent" -> {
                val replay = RecentReplay.decode(envelope.payload) ?: return
                conversation.merge(replay)
            }
            "message.seq" -> {
                val stamp = MessageSeq.decode(envelope.payload) ?: return
                if (!conversation.stamp(stamp.re, stamp.seq)) return
            }
            "reaction" -> {
                val reaction = ReactionFrame.decode(envelope.payload) ?: return
                if (!conversation.react(reaction)) return
            }
            "ack" -> {
                val re = envelope.payloadObject()?.opt("re") as? String ?: return
                // An ack for an unknown or evicted envelope changes nothing and publishes nothing.
                inFlight.remove(re) ?: return
            }
            "card" -> {
                val card = envelope.payloadObject() ?: return
                if (conversation.apply(card) == null) return
            }
            "said" -> {
                val saidLine = SaidLine.decode(envelope) ?: return
                conversation.apply(saidLine) ?: return
                // A line said by the user takes the handoff down.
                if (saidLine.role == "user") dropHandoff()
            }
            "error" -> {
                val payload = envelope.payloadObject() ?: return
                val re = payload.opt("re") as? String ?: return
                val code = payload.opt("code") as? String ?: ""
                // Envelope ids are matched as card answers first, then as reactions, and only then
                // as messages.
                answerEnvelopes.remove(re)?.let { answerId ->
                    answeringCards.remove(answerId)
                    takes = takes.refused(answerId)
                    cardNotices[answerId] = Card.refusal(code)
                    publish()
                    return
                }
                if (conversation.reactionRefused(re)) {
                    save(force = true)
                    publish()
                    return
                }
                // A refused message stays in the transcript and is only flagged.
                val lineId = inFlight.remove(re) ?: return
                refused.add(lineId)
                log("conversation: message refused: $code ${payload.opt("message")}")
            }
            "speak" -> {
                val text = envelope.spokenText() ?: return
                conversation.spoke(text, clock()) ?: return
                handoff.boxSpoke()
            }
            "card.result" -> {
                val result = CardResult.decode(envelope.payload) ?: return
                cardAnswered(result)
            }
            "confirm.request" -> {
                inbox.apply(envelope.payload) ?: return
                publish()
                return
            }
            "confirm.resolved" -> {
                val id = envelope.payloadObject()?.opt("action_id") as? String ?: return
                inbox.retract(id) ?: return
                publish()
                return
            }
            "secret.request" -> {
                if (!secrets.receive(envelope.payload, clock())) return
                publish()
                return
            }
            "number.propose" -> {
                val request = NumberProposal.decode(envelope.payload) ?: run {
                    log("RelayNumber: a number.propose frame carried no request id or no usable number")
                    return
                }
                // The account is read fresh for each proposal.
                val preDeclined = NumberProposalReply.beforeAsking(request, numberAccount())
                if (preDeclined != null) {
                    // Only the request id and the answer are logged, never the number.
                    log("RelayNumber: ${request.requestID} — ${preDeclined.answer.wire}")
                    link?.send("number.result", preDeclined.payload)
                    return
                } else {
                    // offer returns the proposal it displaced, if any.
                    val replaced = synchronized(numbers) { numbers.offer(request) }
                    if (replaced != null) {
                        // The proposal that was replaced is declined, not silently dropped.
                        log("RelayNumber: ${replaced.requestID} — declined, replaced by ${request.requestID}")
                        link?.send("number.result", NumberProposalReply.declined(replaced.requestID).payload)
                    }
                }
                publish()
                return
            }
            else -> return
        }

        // Branches that end in return, whether because nothing changed or because they publish for
        // themselves, skip this save. With force false, nothing is written while any line is
        // unsettled.
        save(force = false)
        publish()
    }

    private fun cardAnswered(result: CardResult) {
        // An envelope id found in the map wins; otherwise the result names its card directly.
        val answerId = result.re?.let { answerEnvelopes.remove(it) } ?: result.cardId
        val next = result.card
        // A follow-up card is applied even when no answer can be matched.
        if (next != null) conversation.apply(next)
        answerId ?: return
        answeringCards.remove(answerId)
        if (result.ok) {
            result.openUrl?.let { onOpenUrl?.invoke(it) }
        } else {
            takes = takes.refused(answerId)
            cardNotices[answerId] = Card.refusal(result.code ?: "")
        }
    }

    private fun clock(): Long = scheduler.now()

    private fun snapshotState(): ConversationState {
        val lines = conversation.lines
        // Refusals of lines that have left the transcript are forgotten.
        val ids = lines.mapTo(HashSet()) { it.id }
        // Mutates refused as a side effect, so each publish prunes ids whose lines have left the
        // transcript.
        refused.retainAll(ids)
        // A refused last line ends the working indicator.
        val working = conversation.isWorking && lines.lastOrNull()?.id !in refused
        return ConversationState(
            lines = lines,
            working = working,
            linkOpen = linkOpen,
            sending = inFlight.values.filterTo(LinkedHashSet()) { it in ids },
            refused = refused.toSet(),
            composer = composer,
            hasReply = conversation.lastFromBox != null,
            answering = answeringCards.toSet(),
            cardNotices = cardNotices.toMap(),
            takes = takes,
            answerHeld = takes.owesReply(lines.lastOrNull()?.id, emptySet(), clock()),
            approvals = inbox.pending.filter { it.raisesSheet && (it.expiresAtMs ?: Long.MAX_VALUE) > clock() },
            secret = secrets.shown?.takeUnless { it.expired(clock()) },
            number = numbers.shown,
            handoff = handoff.showing,
            retiredReplyValue = retiredReplyValue,
        )
    }

    private fun publish() {
        val state = snapshotState()
        this.state = state
        onChange?.invoke(state)
    }

    /** Saves the transcript; unless [force], only once every line has settled. */
    private fun save(force: Boolean) {
        val store = this.store ?: return
        if (!force && conversation.lines.any { !it.settled }) return
        store.save(ConversationCodec.encode(conversation.snapshot(clock())))
    }

    private companion object {
        /** How long "Copied" is held before it retires. */
        const val COPIED_HOLD_MS: Long = 5000
    }
}
