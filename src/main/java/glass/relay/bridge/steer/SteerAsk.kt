package glass.relay.bridge.steer

import org.json.JSONObject

/**
 * Something the glass asked the phone to do, decoded into a named case.
 *
 * One case per ask, every field required. A tap without its control, or at a
 * screen it named, is not a thing the app can hold; such an ask decodes to
 * [Unreadable] instead.
 */
sealed class SteerAsk {
    abstract val requestId: String
    abstract val v: Int

    /** The result event this ask is answered with. */
    abstract val resultType: String

    /** Whether answering it acts on the phone: all but `screen`, which reads. */
    val acts: Boolean
        get() = this !is Screen && !(this is Unreadable && resultType == "steer.screen.result")

    data class Screen(
        override val requestId: String,
        override val v: Int,
        val text: Boolean = false,
        val picture: Boolean = false,
    ) : SteerAsk() {
        override val resultType get() = "steer.screen.result"
    }

    data class Tap(
        override val requestId: String,
        override val v: Int,
        /** The route the glass was looking at. */
        val on: String,
        val control: SteerTarget.Id,
    ) : SteerAsk() {
        override val resultType get() = "steer.tap.result"
    }

    data class Point(
        override val requestId: String,
        override val v: Int,
        val control: SteerTarget,
        val to: SteerRoute? = null,
    ) : SteerAsk() {
        override val resultType get() = "steer.point.result"
    }

    data class Go(
        override val requestId: String,
        override val v: Int,
        val to: SteerRoute,
    ) : SteerAsk() {
        override val resultType get() = "steer.go.result"
    }

    /**
     * An ask a wire field made impossible. Answered with [error] rather than
     * dropped, so a glass that asked for something real is told why instead of
     * waiting out a timeout. `acts` holds unless it answers a `screen` read.
     */
    data class Unreadable(
        override val requestId: String,
        override val v: Int,
        override val resultType: String,
        val error: SteerError,
    ) : SteerAsk()

    companion object {
        /**
         * The decoded ask for [type], or null when it is not one of ours
         * ([SteerFrame.ASKS]), its payload is not a JSON object, or it has no
         * `request_id` to answer. A payload that will not read otherwise
         * becomes [Unreadable].
         */
        fun decode(type: String, payload: Any?): SteerAsk? {
            if (type !in SteerFrame.ASKS) return null
            val p = payload as? JSONObject ?: return null
            // No request_id means no way to answer, so the ask is dropped as null rather than made
            // Unreadable.
            val id = p.text("request_id") ?: return null
            // A missing or non-numeric `v` reads as 0.
            val v = p.optInt("v", 0)
            // Computed once for every branch, so an Unreadable answers under the same result event
            // the glass expects for the type it sent.
            val result = SteerFrame.resultOf(type)
            // The else branch only catches a type listed in ASKS that has no case here.
            return when (type) {
                "steer.screen" -> Screen(id, v, p.optBoolean("text", false), p.optBoolean("picture", false))
                "steer.tap" -> {
                    val on = p.text("on")
                        ?: return Unreadable(id, v, result, SteerError.MOVED)
                    // Tap needs an Id; a Ref, or a control that decodes to null, is answered
                    // NOT_ON_SCREEN.
                    when (val control = SteerTarget.decode(p.optJSONObject("control"))) {
                        is SteerTarget.Id -> Tap(id, v, on, control)
                        is SteerTarget.Ref, null -> Unreadable(id, v, result, SteerError.NOT_ON_SCREEN)
                    }
                }
                "steer.point" -> {
                    // Unlike Tap, Point accepts either target kind.
                    val control = SteerTarget.decode(p.optJSONObject("control"))
                        ?: return Unreadable(id, v, result, SteerError.NOT_ON_SCREEN)
                    // `to` is optional, but a `to` object the phone cannot read
                    // must not be treated as if the ask had none.
                    val to = p.optJSONObject("to")?.let {
                        // This return leaves decode itself, not the let, since let is inline; an
                        // unreadable `to` yields Unreadable, never a Point with no route.
                        SteerRoute.decode(it) ?: return Unreadable(id, v, result, SteerError.UNKNOWN_SCREEN)
                    }
                    Point(id, v, control, to)
                }
                "steer.go" -> SteerRoute.decode(p.optJSONObject("to"))
                    ?.let { Go(id, v, it) }
                    ?: Unreadable(id, v, result, SteerError.UNKNOWN_SCREEN)
                else -> null
            }
        }
    }
}
