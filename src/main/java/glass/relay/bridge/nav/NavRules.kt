package glass.relay.bridge.nav

import glass.relay.bridge.openlink.OpenLinkRequest
import glass.relay.bridge.openlink.OpenLinkRules
import glass.relay.bridge.openlink.OpenLinkWay
import java.net.URLEncoder

/** What a navigation request does, decided; the answerer does the opening and posting. */
object NavRules {
    /** The longest query shown in the notification body. */
    const val LONGEST_SHOWN = 120

    /**
     * Decides [request]: `start` opens the directions (Google Maps when [mapsInstalled], else the
     * browser) or notifies when Relay is not in front; `stop` and `status` are refused, pointing at
     * Google Maps once a route was handed off.
     */
    fun step(
        request: NavRequest,
        quiet: Boolean,
        handedOff: Boolean,
        inFront: Boolean,
        setupOnScreen: Boolean,
        mapsInstalled: Boolean,
        words: NavWords,
    ): NavStep {
        fun refuse(refusal: NavRefusal) = NavStep.Answer(NavResult.refused(request, refusal, words))
        return when (request.action) {
            NavAction.Stop -> refuse(if (handedOff) NavRefusal.StopInGoogleMaps else NavRefusal.NotNavigating)
            NavAction.Status -> refuse(if (handedOff) NavRefusal.StatusInGoogleMaps else NavRefusal.NotNavigating)
            null -> refuse(NavRefusal.Failed)
            NavAction.Start -> when {
                request.query.isEmpty() -> refuse(NavRefusal.NothingAsked)
                quiet -> refuse(NavRefusal.Silent)
                else -> {
                    val place = if (mapsInstalled) NavPlace.GoogleMaps else NavPlace.Browser
                    val link = if (mapsInstalled) mapsLink(request.query, request.mode) else webLink(request.query, request.mode)
                    when (OpenLinkRules.way(inFront, setupOnScreen)) {
                        OpenLinkWay.OpenNow -> NavStep.Open(
                            buildList {
                                add(link to place)
                                if (place == NavPlace.GoogleMaps) add(webLink(request.query, request.mode) to NavPlace.Browser)
                            },
                        )
                        OpenLinkWay.Notify -> NavStep.Notify(link, place)
                    }
                }
            }
        }
    }

    /** Google Maps turn-by-turn guidance to [query]. */
    fun mapsLink(query: String, mode: NavMode): String =
        "google.navigation:q=${enc(query)}&mode=${if (mode == NavMode.Cycling) "b" else "w"}"

    /** The web directions to [query], opened in the browser. */
    fun webLink(query: String, mode: NavMode): String =
        "https://www.google.com/maps/dir/?api=1&destination=${enc(query)}&travelmode=" +
            if (mode == NavMode.Cycling) "bicycling" else "walking"

    /** The query as shown on the phone: whitespace runs made single spaces, clamped. */
    fun shown(query: String): String = OpenLinkRequest.words(query, LONGEST_SHOWN)

    private fun enc(s: String): String = URLEncoder.encode(s.trim(), "UTF-8")
}
