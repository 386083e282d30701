package glass.relay.bridge.meet

import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.voice.VoiceCaption

/**
 * The live transcript's hold for the user's latest turn. Pure state machine:
 * the caller passes the current turn and whether speech is playing, and
 * paints what [show] returns.
 *
 * A shown turn yields for good when one of these holds:
 *   1. [HOLD_MS] have passed since the turn was first seen;
 *   2. speech was observed after the turn was answered and has now stopped;
 *   3. the turn was answered at least [ANSWERED_GRACE_MS] ago and nothing is
 *      speaking now.
 *
 * Turn identity is `id␟text`, so a turn seen again is the same turn and does
 * not restart its timers.
 */
class MeetHeard {
    data class Turn(val key: String, val text: String, val answered: Boolean)

    private var key: String? = null
    private var seenAtMs = 0L
    private var answeredAtMs: Long? = null
    private var spokeSinceAnswer = false
    private var gone = false

    /**
     * The line to paint now, or null once the turn has yielded (or there is
     * no turn). Returns [Turn.text] while shown.
     */
    fun show(turn: Turn?, speaking: Boolean, nowMs: Long): String? {
        if (turn == null) {
            // Forgetting the key means the same turn returning later counts as new and restarts
            // its timers.
            key = null
            return null
        }
        if (turn.key != key) {
            // A new turn starts with fresh state.
            key = turn.key
            seenAtMs = nowMs
            answeredAtMs = null
            spokeSinceAnswer = false
            gone = false
        }
        if (turn.answered) {
            // Set once, when the turn is first seen answered; the grace period counts from here.
            if (answeredAtMs == null) answeredAtMs = nowMs
            // Speech heard before the answer never counts toward rule 2.
            if (speaking) spokeSinceAnswer = true
        }
        if (!gone) {
            val timedOut = nowMs - seenAtMs >= HOLD_MS
            // Fires on the first call where speech has stopped after being seen.
            val spoke = spokeSinceAnswer && !speaking
            // The grace only counts while nothing is speaking.
            val grace = !speaking && answeredAtMs?.let { nowMs - it >= ANSWERED_GRACE_MS } == true
            // Once gone, the turn stays hidden until a different key arrives.
            if (timedOut || spoke || grace) gone = true
        }
        return if (gone) null else turn.text
    }

    companion object {
        /** How long a turn may stay on screen after it was first seen. */
        const val HOLD_MS = 6_000L

        /** How long an answered turn stays while nothing is speaking. */
        const val ANSWERED_GRACE_MS = 1_500L

        /** The latest non-empty line the user said after [anchor] (or from the
         *  start when [anchor] is null or not found): its key, its caption text
         *  ([VoiceCaption]) and whether a non-empty box line followed it. */
        fun turn(lines: List<ConversationLine>, anchor: String?): Turn? {
            // A found anchor at index i starts the search at i + 1; an unknown anchor searches the
            // whole list.
            val start = anchor?.let { a -> lines.indexOfFirst { it.id == a }.takeIf { it >= 0 }?.plus(1) } ?: 0
            // An anchor that is the last line leaves nothing to show.
            if (start >= lines.size) return null
            // Scans backward so the latest user line wins.
            val qi = (lines.size - 1 downTo start).firstOrNull { i ->
                lines[i].speaker == Speaker.You && lines[i].text.isNotEmpty()
            } ?: return null
            val q = lines[qi]
            val answered = (qi + 1 until lines.size).any {
                lines[it].speaker == Speaker.Box && lines[it].text.isNotEmpty()
            }
            // The key holds the text too, so an edited line under the same id is a new turn.
            return Turn("${q.id}\u001F${q.text}", VoiceCaption.current(q.text, 90), answered)
        }
    }
}
