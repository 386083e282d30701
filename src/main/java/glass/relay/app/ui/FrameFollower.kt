package glass.relay.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxDoor
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.door.BoxWatch
import glass.relay.bridge.door.FrameFollow
import org.json.JSONObject

/**
 * Follows one screen's browser frame on the box: each [tick] lists the box's strips, lets the
 * [rule] pick the frame to show, and fetches it only when it changed. Blocking; run it off the
 * main thread.
 */
class FrameFollower(
    private val app: RelayApplication,
    val rule: FrameFollow,
    shown: BrowserFrame?,
) {
    /** Added to the pause between looks while the box does not answer; it grows to 8 s. */
    var extraMs: Long = 0
        private set

    /** True until the box first answers the listing. */
    var connecting: Boolean = true
        private set

    /** The box answered that this view has filmed nothing. */
    var cantShow: Boolean = false
        private set

    init {
        // The frame already on screen counts as shown, so the first look does not fetch it again.
        shown?.let { rule.fetched(BoxWatch.Strip(id = it.strip, lastMs = 0, taken = it.taken), true) }
    }

    /** One look: show a new frame, hide the picture, or keep what is shown. */
    fun tick(): Look {
        val door = app.boxDoor() ?: return missed()
        val listed = door.fetch(BoxWatch.listPath(rule.job), headers = mapOf("Accept" to "application/json"), timeoutMs = TIMEOUT_MS)
        if (listed is BoxResult.Failed) app.doorFailed(door)
        val answer = (listed as? BoxResult.Answered)?.response ?: return missed()
        connecting = false
        if (!answer.ok) {
            cantShow = BoxWatch.isUnfilmed(answer.status, answer.body)
            return hidden()
        }
        cantShow = false
        val listing = runCatching { BoxWatch.parse(JSONObject(answer.body.toString(Charsets.UTF_8))) }.getOrNull()
        return when (val next = rule.read(listing, System.currentTimeMillis())) {
            FrameFollow.Next.Hide -> hidden()
            FrameFollow.Next.Keep -> {
                extraMs = 0
                Look.Keep
            }
            is FrameFollow.Next.Fetch -> fetch(door, next.strip)
        }
    }

    private fun fetch(door: BoxDoor, strip: BoxWatch.Strip): Look {
        val path = BoxWatch.latestPath(strip.id)
        val got = path?.let { door.fetch(it, timeoutMs = TIMEOUT_MS) }
        if (got is BoxResult.Failed) app.doorFailed(door)
        val bytes = (got as? BoxResult.Answered)?.response?.takeIf { it.ok }?.body
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        rule.fetched(strip, bitmap != null)
        if (bitmap == null) return missed()
        extraMs = 0
        return Look.Show(BrowserFrame(strip.id, strip.taken, bitmap.asImageBitmap()))
    }

    // A look that got no answer keeps the picture and waits longer before the next.
    private fun missed(): Look {
        extraMs = (extraMs * 2).coerceIn(1_000L, 8_000L)
        return Look.Keep
    }

    private fun hidden(): Look {
        extraMs = 0
        return Look.Hide
    }

    private companion object {
        const val TIMEOUT_MS = 10_000L
    }
}
