package glass.relay.bridge.onboarding

import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.diagnostics.AppAct
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The Cloud Box's own state while the owner waits during onboarding.
 *
 * Two seams, kept pure so the whole decision is unit-testable:
 * <ul>
 * <li>[read] -- the HTTP: bearer from wherever the credentials live, a GET, the decode.</li>
 * <li>[Watch] -- the memory: a heard-state per signed-in account; switching accounts throws the
 * previous memory away.</li>
 * </ul>
 */
object BoxStatusWait {
    /** The endpoint that reports the box's state. */
    const val PATH: String = "/api/box-status"

    const val ASK_AFTER_MS: Long = 0

    const val LOOKS_EVERY_MS: Long = 10_000

    /** The gap between asks. */
    const val ASK_EVERY_MS: Long = 60_000

    const val NO_ROOM_LINE_KEY: String = "setup_ready_no_room"

    const val BUILD_FAILED_LINE_KEY: String = "setup_ready_build_failed"

    const val PROMISE_LINE_KEY: String = "setup_permission_work_done"

    /** Quiet answers in a row that clear a said state. */
    const val QUIET_TO_CLEAR: Int = 2

    /** The states of `GET /api/box-status`'s `state`, with their wire values. */
    enum class State(val wire: String) {
        READY("ready"),

        BUILDING("building"),

        WAITING_FOR_ROOM("waiting_for_room"),

        FAILED("failed"),

        NONE("none");

        companion object {
            /**
             * Null or an unrecognised wire value gives null.
             */
            fun of(wire: String?): State? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Whether [said] has a line of its own on the starting card. */
    fun explains(said: State?): Boolean = lineKey(MeetWhenReady.Stage.Starting, said) != null

    /** The line a state adds while the box is starting; null for other stages and states. */
    fun lineKey(stage: MeetWhenReady.Stage, state: State?): String? {
        // Every non-starting stage has no line, whatever the state.
        if (stage != MeetWhenReady.Stage.Starting) return null
        return when (state) {
            State.WAITING_FOR_ROOM -> NO_ROOM_LINE_KEY
            State.FAILED -> BUILD_FAILED_LINE_KEY
            else -> null
        }
    }

    /** With a promise pending, any status line gives way to [PROMISE_LINE_KEY]. */
    fun cardLineShown(lineKey: String?, promising: Boolean): String? =
        if (promising && lineKey != null) PROMISE_LINE_KEY else lineKey

    /**
     * The card line for an invitation that could not arrive yet
     * ([LaunchInvite.Later] == [LaterInvite.MeetSettingUp]) while there is no box.
     * Null = nothing extra to say: the generic line stands.
     */
    fun cardLineKey(invite: LaunchInvite?, hasBox: Boolean, said: State?): String? =
        if (!hasBox && invite == LaunchInvite.Later(LaterInvite.MeetSettingUp)) lineKey(MeetWhenReady.Stage.Starting, said) else null

    /**
     * The journal twin of [cardLineKey]: which explaining line the owner saw on the card.
     * A line without a journal step writes nothing.
     */
    fun cardJournal(lineKey: String?, atMs: Long): AppAct? {
        val tag = when (lineKey) {
            NO_ROOM_LINE_KEY -> "meet.card_no_room"
            BUILD_FAILED_LINE_KEY -> "meet.card_build_failed"
            else -> return null
        }
        return AppAct(
            kind = AppAct.Kind.FLOW_STEP,
            atMs = atMs,
            fields = mapOf("flow" to AppAct.Value.Id("onboarding"), "step" to AppAct.Value.Id(tag)),
        )
    }

    /** A slow button turns into "getting ready" when the state has a line to explain it. */
    fun button(base: MeetWhenReady.Button, state: State?): MeetWhenReady.Button =
        if (base == MeetWhenReady.Button.Slow && explains(state)) MeetWhenReady.Button.GettingReady(MeetWhenReady.Stage.Starting) else base

    /**
     * The journal face for the waiting stages. Null for every other state -- the
     * expected `none` never journals.
     */
    fun journal(state: State?, waited: Double?, atMs: Long): AppAct? {
        val tag = when (state) {
            State.WAITING_FOR_ROOM -> "meet.wait_no_room"
            State.FAILED -> "meet.wait_build_failed"
            else -> return null
        }
        return AppAct(
            kind = AppAct.Kind.FLOW_STEP,
            atMs = atMs,
            fields =
            buildMap {
                put("flow", AppAct.Value.Id("onboarding"))
                put("step", AppAct.Value.Id(tag))
                // `seconds` is left out when the wait is not known.
                waited?.let { put("seconds", AppAct.Value.Number(it)) }
            },
        )
    }

    /** The decoded reply of one status read. */
    sealed class Answer {
        /** `state` present and decoded, with `since` when it parses. */
        data class Known(val state: State, val sinceMs: Long?) : Answer()

        /** not signed in -- the account's transition; the memory is gone with it. */
        data object SignedOut : Answer()

        /** Transport failure, a refused credential, a non-200 reply other than 401, or an unknown wire [State]: none may revise the memory. */
        data object Unknown : Answer()
    }

    /** The memory of the current account's latest heard state. */
    data class Heard(
        val said: State? = null,
        val quietInARow: Int = 0,
        val last: State? = null,
    ) {
        /** Whether the latest known answer was `building`. */
        val building: Boolean get() = last == State.BUILDING

        /** Quiet answers (`building` / `none`) keep a said state until [QUIET_TO_CLEAR] of them arrive in a row. */
        fun heard(answer: Answer): Heard =
            when (answer) {
                is Answer.Known -> {
                    val revised =
                        when (answer.state) {
                            State.WAITING_FOR_ROOM, State.FAILED -> Heard(said = answer.state)
                            State.READY -> Heard()
                            // Example with QUIET_TO_CLEAR = 2: said = FAILED, then `building`
                            // keeps it with quietInARow = 1, and a following `none` clears it. A
                            // repeated said state starts the count from zero again.
                            State.BUILDING, State.NONE ->
                                if (said == null) {
                                    // With nothing said there is no count to keep.
                                    this
                                } else if (quietInARow + 1 >= QUIET_TO_CLEAR) {
                                    Heard()
                                } else {
                                    copy(quietInARow = quietInARow + 1)
                                }
                        }
                    // `last` follows every known answer, quiet ones included, so [building]
                    // reflects the latest reply.
                    revised.copy(last = answer.state)
                }
                is Answer.SignedOut -> Heard()
                // An unknown answer keeps both the said state and `last`.
                Answer.Unknown -> this
            }
    }

    /** Whether to notify while the box is not ready: only once a state was said or work is building. */
    fun asksNotificationsWhileWaiting(boxReady: Boolean, heard: Heard): Boolean =
        !boxReady && (heard.said != null || heard.building)

    /** The earlier of the two anchors, or whichever one exists. */
    fun countsFrom(redeemedAtMs: Long?, waitingSinceMs: Long?): Long? = when {
        // Example: 1_000 and 2_000 give 1_000; two nulls give null.
        redeemedAtMs == null -> waitingSinceMs
        waitingSinceMs == null -> redeemedAtMs
        else -> minOf(redeemedAtMs, waitingSinceMs)
    }

    /** The redemption time while a box-less onboarding is still under way; null otherwise. */
    fun conversationCountsFrom(step: OnboardingStep, hasBox: Boolean, redeemedAtMs: Long?): Long? =
        if (hasBox || step == OnboardingStep.Done) null else redeemedAtMs

    /**
     * How long until the next ask: not before [fromMs], and not within [ASK_EVERY_MS] of the last ask.
     * A missed deadline asks now rather than waiting a second interval. Null without an anchor.
     */
    fun waitBeforeAskingMs(fromMs: Long?, lastAskedMs: Long?, nowMs: Long): Long? {
        if (fromMs == null) return null
        // Example: fromMs = now + 5_000 and the last ask 20_000 ms ago gives max(5_000, 40_000) =
        // 40_000. A last ask later than nowMs, as after a clock step back, is ignored rather than
        // delaying the next ask. The result is never negative.
        return maxOf(
            fromMs - nowMs,
            maxOf(lastAskedMs?.takeIf { it <= nowMs }?.let { it + ASK_EVERY_MS - nowMs } ?: 0L, 0L),
        )
    }

    /** Whether to ask now. */
    fun asks(fromMs: Long?, lastAskedMs: Long?, nowMs: Long): Boolean =
        waitBeforeAskingMs(fromMs, lastAskedMs, nowMs) == 0L

    /** Reads [PATH] with the bearer from [credentials]; a transport failure is [Answer.Unknown]. */
    suspend fun read(
        transport: AccountTransport,
        credentials: suspend () -> Authorization,
    ): Answer {
        val accessToken = when (val auth = credentials()) {
            is Authorization.Bearer -> auth.token
            is Authorization.SignedOut -> return Answer.SignedOut
            is Authorization.Refused -> return Answer.Unknown
        }
        // A blank bearer is treated like being signed out.
        val request = request(accessToken) ?: return Answer.SignedOut
        val reply =
            try {
                transport.send(request)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return Answer.Unknown
            }
        return answer(reply.status, reply.body)
    }

    /** The GET the watch sends; a blank bearer gives no request. */
    fun request(accessToken: String): HttpRequest? {
        // A whitespace-only token counts as blank.
        val token = accessToken.trim()
        if (token.isEmpty()) return null
        return HttpRequest(
            method = "GET",
            url = "https://service.example" + PATH,
            headers =
            mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/json",
            ),
            body = null,
        )
    }

    /** The pure replies: 200 decodes (a missing `state` or an unknown state is [Answer.Unknown], never a guessed branch); 401 is an account fact; the rest is [Answer.Unknown]. */
    fun answer(status: Int, body: String?): Answer {
        // Checked before the 200 test, so 401 is the only non-200 status that changes the memory.
        if (status == 401) return Answer.SignedOut
        if (status != 200) return Answer.Unknown
        val obj =
            try {
                // A null or malformed body fails to parse and is Unknown.
                JSONObject(body ?: "")
            } catch (_: Exception) {
                return Answer.Unknown
            }
        // A non-string or missing `state` is Unknown too.
        val state = State.of(obj.opt("state") as? String) ?: return Answer.Unknown
        return Answer.Known(
            state = state,
            sinceMs = (obj.opt("since") as? String)?.let(::instant),
        )
    }

    /** Parses an ISO-8601 offset timestamp to epoch millis; null if it does not parse. */
    private fun instant(text: String): Long? = try {
        // The text must carry an offset; "Z" is accepted, a bare local time is not.
        OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            .toInstant()
            .toEpochMilli()
    } catch (_: Exception) {
        null
    }

    /**
     * Asks for the box status when due and keeps what was heard for the current account;
     * switching accounts drops the memory.
     */
    class Watch(private val read: suspend () -> Answer) {
        private val state = MutableStateFlow(Heard())
        val heard: StateFlow<Heard> = state.asStateFlow()

        // Guards account switches while a read is in flight; never held while reading.
        private val lock = Any()
        private var account: String? = null
        private var askedAtMs: Long? = null

        suspend fun askIfDue(account: String?, fromMs: Long?, nowMs: Long): Boolean {
            synchronized(lock) {
                // A switch to null also wipes the memory; the first call with a null account
                // changes nothing, since the field starts null.
                if (account != this.account) {
                    // A new account starts from nothing.
                    this.account = account
                    askedAtMs = null
                    state.value = Heard()
                }
                if (account == null || !asks(fromMs, askedAtMs, nowMs)) return false
                // Recorded before the read, inside the lock, so a second caller sees the ask as
                // done, and a failed read still waits a full ASK_EVERY_MS.
                askedAtMs = nowMs
            }
            // Read outside the lock, so the account may switch while it is in flight.
            val answer = read()
            synchronized(lock) {
                // Compares the caller's account with the current one: an answer that arrives after
                // a switch is dropped instead of landing in the new account's memory.
                if (account == this.account) state.value = state.value.heard(answer)
            }
            return true
        }
    }
}
