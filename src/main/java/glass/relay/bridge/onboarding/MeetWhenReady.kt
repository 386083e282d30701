package glass.relay.bridge.onboarding

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.live.LiveOpen
import glass.relay.bridge.live.PhoneNotification
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The pure logic behind the wait before meeting the agent: what the Meet
 * step's button shows while the box is being built, which card the step
 * shows, when the wait is watched, and when the phone says the box is ready.
 */
object MeetWhenReady {

    /** The most a successful build is expected to take. */
    const val BUILD_TAKES_MS: Long = 3 * 60 * 1000L

    /** How long a tap waits for the box before the button turns slow. */
    const val PATIENCE_MS: Long = 4 * 60 * 1000L

    /** How long a tap keeps counting as held. */
    const val TAP_HOLDS_MS: Long = 10 * 60 * 1000L

    /** How often the wait for the box is watched. */
    const val WATCH_EVERY_MS: Long = 5 * 1000L

    /** How far the box has come, with the key of the word shown for it. */
    enum class Stage(val wordKey: String) {
        /** Paid and not yet connecting to a host. */
        Starting("setup_ready_getting_ready"),

        /** A host has been asked for or its row found. */
        Connecting("setup_ready_almost_there"),
    }

    /** What the Meet step's button shows, with the name the journal logs it under. */
    sealed class Button(val journalName: String) {
        /** The step gave up, for the given reason. */
        data class Failed(val reasonKey: String) : Button("meet.wait_failed")

        /** Tapped while the box is still being prepared. */
        data class GettingReady(val stage: Stage) : Button("meet.getting_ready")

        /** Tapped and waited past [PATIENCE_MS]. */
        data object Slow : Button("meet.wait_slow")

        /** A plain start. */
        data object Start : Button("meet.start")
    }

    /** What the Meet step's button is for, given the box and the patience. Once
     *  the box is there, the button is a start and nothing holds it back. */
    fun button(
        boxReady: Boolean,
        tappedAtMs: Long?,
        nowMs: Long,
        stage: Stage = Stage.Starting,
        failure: String? = null,
    ): Button = when {
        // A ready box wins over everything, so a recorded failure or a tap past patience still
        // shows a plain start.
        boxReady -> Button.Start
        // A failure is shown whether or not the person tapped.
        failure != null -> Button.Failed(failure)
        else -> {
            // With no tap and no failure there is nothing to wait on, so the button stays a plain
            // start.
            val tapped = tappedAtMs ?: return Button.Start
            when {
                // For a tap at 0, a now of 239,999 still shows getting ready and 240,000 shows
                // slow. Patience runs a minute past the three minutes a build is expected to take.
                nowMs - tapped < PATIENCE_MS -> Button.GettingReady(stage)
                else -> Button.Slow
            }
        }
    }

    /** The journal entry for a button, or null for a start that followed no
     *  wait. A start after a wait is logged as its own step with the seconds
     *  waited. */
    fun journal(button: Button, waited: Double?, atMs: Long): AppAct? {
        val fields = mutableMapOf<String, AppAct.Value>(
            "flow" to AppAct.Value.Id("onboarding"),
            "step" to AppAct.Value.Id(button.journalName),
        )
        // A start with no wait writes nothing, so plain starts leave no journal entry. A start
        // after a wait is renamed to its own step.
        if (button == Button.Start) {
            if (waited == null) return null
            fields["step"] = AppAct.Value.Id("meet.ready_after_wait")
            fields["seconds"] = AppAct.Value.Number(waited)
        } else if (waited != null) {
            fields["seconds"] = AppAct.Value.Number(waited)
        }
        return AppAct(AppAct.Kind.FLOW_STEP, atMs, fields)
    }

    /** Whether the meeting starts at once: the box is ready and the person
     *  had tapped. */
    fun startsNow(boxReady: Boolean, tappedAtMs: Long?): Boolean =
        boxReady && tappedAtMs != null

    /** Whether the meeting starts at once, and only while the app is active. */
    fun startsNow(boxReady: Boolean, tappedAtMs: Long?, appActive: Boolean): Boolean =
        appActive && startsNow(boxReady, tappedAtMs)

    /** Whether the ask keeps going: true until the box arrives or the ask
     *  fails. */
    fun keepsAsking(boxReady: Boolean, failed: Boolean): Boolean = !boxReady && !failed

    /** The stored instant the wait began, or null when none is stored. */
    fun waitingSince(stored: Long): Long? = if (stored > 0) stored else null

    /** The instant to keep: the stored one if there is one, else the tap. */
    fun keeping(stored: Long, tappedAtMs: Long): Long =
        stored.takeIf { it > 0 } ?: tappedAtMs

    /** The watch's cadence. Faster only while a tap is held. */
    fun askEveryMs(tapped: Boolean): Long = if (tapped) 3_000L else 10_000L

    /** How the person was away when the box became ready, with the step the
     *  journal logs for it. */
    enum class Away(val step: String) {
        Answered("meet.ready_away"),
        Notified("meet.ready_notified"),
        CardTapped("meet.ready_card"),
    }

    /** The journal entry for an away case, with the seconds waited if known. */
    fun journal(away: Away, waited: Double?, atMs: Long): AppAct {
        val fields = mutableMapOf<String, AppAct.Value>(
            "flow" to AppAct.Value.Id("onboarding"),
            "step" to AppAct.Value.Id(away.step),
        )
        if (waited != null) {
            fields["seconds"] = AppAct.Value.Number(waited)
        }
        return AppAct(AppAct.Kind.FLOW_STEP, atMs, fields)
    }

    /** The id of the notification that says the box is ready. */
    const val NOTIFICATION_ID = "meet.ready"

    /** The notification that says the box is ready; it makes a sound unless
     *  [quiet], and opens the conversation card. */
    fun notification(title: String, body: String, quiet: Boolean): PhoneNotification =
        PhoneNotification(NOTIFICATION_ID, title, body, !quiet, null, LiveOpen.ConversationCard(""))

    /** Keys of the texts the wait shows. */
    const val SETTING_UP_TITLE_KEY = "setup_ready_setting_up"
    const val READY_TITLE_KEY = "setup_ready_title"
    const val STARTS_BY_ITSELF_KEY = "setup_ready_starts_by_itself"
    const val TRY_AGAIN_KEY = "setup_ready_try_again"
    const val SLOW_LINE_KEY = "setup_ready_slow"
    const val NOTIFICATION_BODY_KEY = "setup_ready_notification_body"

    /** Whether the wait is watched: the box is not ready and a tap is still
     *  held. */
    fun watches(waitingSinceMs: Long?, boxReady: Boolean, nowMs: Long): Boolean =
        !boxReady && heldTap(waitingSinceMs, nowMs) != null

    /** The stored keys the wait keeps. */
    val KEPT_KEYS: List<String> = listOf(WAITING_KEY, NOTIFIED_KEY)

    /**
     * These are compile-time constants, so KEPT_KEYS above can list them even though it is
     * declared first.
     */
    const val WAITING_KEY = "onboarding.meet.waitingSince"
    const val NOTIFIED_KEY = "onboarding.meet.readyNotified"

    /** Whether to notify that the box is ready: the app is not active, no
     *  notification went out yet, notifying is allowed, and a tap is held. */
    fun notifies(
        appActive: Boolean,
        waitingSinceMs: Long?,
        nowMs: Long,
        alreadyNotified: Boolean,
        allowed: Boolean,
    ): Boolean =
        !appActive && !alreadyNotified && allowed && heldTap(waitingSinceMs, nowMs) != null

    /** The key of the line shown under the wait, and the minutes it names, if
     *  any. */
    data class WaitLine(val key: String, val minutes: Int? = null)

    /** The line shown under the wait: almost ready once connecting, the usual
     *  wait before the build has a start, and otherwise the minutes left. */
    fun waitLine(stage: Stage, buildFromMs: Long?, nowMs: Long): WaitLine {
        if (stage == Stage.Connecting) return WaitLine("setup_ready_almost_ready")
        /**
         * 180,000 ms over 60,000 gives 3.0, which rounds to 3 minutes.
         */
        val usualMinutes = (BUILD_TAKES_MS / 60_000.0).roundToInt()
        if (buildFromMs == null) return WaitLine("setup_ready_usual", usualMinutes)
        /**
         * The cap keeps a build start that lies ahead of now from showing more than three minutes.
         * For a build from 0 and a now of 70,000, 110,000 ms are left, which ceils to 2 minutes.
         * At 125,000, 55,000 ms are left, which ceils to 1.
         */
        val leftMs = minOf(buildFromMs + BUILD_TAKES_MS - nowMs, BUILD_TAKES_MS)
        /**
         * At or past the expected three minutes, the line names no minutes.
         */
        if (leftMs <= 0) return WaitLine("setup_ready_longer")
        val minutesLeft = ceil(leftMs / 60_000.0).toInt()
        /**
         * A single minute has its own key and carries no number.
         */
        if (minutesLeft <= 1) return WaitLine("setup_ready_minute_left")
        return WaitLine("setup_ready_minutes_left", minutesLeft)
    }

    /** The stage the box is at: connecting once a host is asked for or its row
     *  found, unless still building. */
    fun stage(asking: Boolean, rowFound: Boolean, building: Boolean = false): Stage =
        if (!building && (asking || rowFound)) Stage.Connecting else Stage.Starting

    /** The instant of a tap that still holds, or null. A tap holds from up to
     *  a minute ahead of now, allowing for clock skew, until [TAP_HOLDS_MS]
     *  after it. */
    fun heldTap(sinceMs: Long?, nowMs: Long): Long? {
        val at = sinceMs ?: return null
        // A negative age means the stored instant is ahead of this clock.
        val age = nowMs - at
        // For a tap at 0, a now of -60,000 holds and 599,999 holds. A now of 600,000 no longer
        // holds.
        return if (age >= -60_000L && age < TAP_HOLDS_MS) at else null
    }

    /** Which card the Meet step shows. Outside the Meet step, none. With a
     *  box, the ready card only if the person waited for it. Without one, the
     *  setup card once [explained] or while a tap holds. */
    fun card(
        step: OnboardingStep,
        hasBox: Boolean,
        waitingSinceMs: Long?,
        nowMs: Long,
        explained: Boolean = false,
    ): Card = when {
        step != OnboardingStep.MeetAgent -> Card.None
        // With a box, any stored wait shows the ready card, even one whose tap no longer holds.
        // heldTap is not consulted here.
        hasBox -> if (waitingSinceMs == null) Card.None else Card.Ready
        explained -> Card.SettingUp
        // Without an explanation, a stale or absent tap shows no card.
        heldTap(waitingSinceMs, nowMs) == null -> Card.None
        else -> Card.SettingUp
    }

    /** What the Meet step shows: nothing, the setup card, or the ready card. */
    enum class Card { None, SettingUp, Ready }
}
