package glass.relay.bridge.openlink

import glass.relay.bridge.work.WorkOutput

/**
 * Where a tapped or handed-over link goes on this phone, decided from the link and what it is
 * opened for. Pure: the Android side (LinkPlaces) does the opening.
 *
 * Browser: a web page, in the browser.
 * SignIn: a web sign-in page, in a Custom Tab when the caller has a flow for it.
 * AppOrBrowser: a web link meant for an app, handed to the app that claims it, else the browser.
 * System: a scheme only an installed app understands, handed to the operating system.
 * Viewer: a saved output, opened in the output viewer at the pinned version.
 * Refuse: a link with no safe meaning for that purpose.
 */
sealed class LinkDestination {
    data class Browser(val link: String) : LinkDestination()
    data class SignIn(val link: String) : LinkDestination()
    data class AppOrBrowser(val link: String) : LinkDestination()
    data class System(val link: String) : LinkDestination()
    data class Viewer(val output: String, val version: Int?) : LinkDestination()
    data object Refuse : LinkDestination()

    /** What the link is opened for. */
    sealed class Purpose {
        /** A link on a page of the app: a note, a card, a chat line. */
        data object Page : Purpose()

        /** A link the assistant asked to open in an app. */
        data object App : Purpose()

        /** The subscription portal: only a web page is opened. */
        data object Billing : Purpose()

        /** A sign-in page; [returnScheme] names the scheme the sign-in comes back on, when known. */
        data class SignIn(val returnScheme: String? = null) : Purpose()
    }

    companion object {
        fun of(link: String, purpose: Purpose, outputs: Collection<WorkOutput> = emptyList()): LinkDestination {
            val route = InAppLink.route(link, outputs)
            return when (purpose) {
                Purpose.Page -> of(route)
                Purpose.Billing -> if (route is InAppLink.Route.Browser) Browser(route.link) else Refuse
                is Purpose.SignIn -> if (route is InAppLink.Route.Browser) SignIn(route.link) else of(route)
                Purpose.App -> when (route) {
                    is InAppLink.Route.Browser -> AppOrBrowser(route.link)
                    // An app's own scheme (spotify:, waze:, ...) goes to the system; web links
                    // without a host, blocked schemes and our own schemes stay refused.
                    InAppLink.Route.Refuse -> {
                        val trimmed = link.trim()
                        val scheme = OpenLinkRules.scheme(trimmed)
                        if (scheme == null || scheme == "http" || scheme == "https" ||
                            scheme in OpenLinkRules.BLOCKED_SCHEMES || scheme in OpenLinkRules.OWN_SCHEMES_ALWAYS
                        ) Refuse else System(trimmed)
                    }
                    else -> of(route)
                }
            }
        }

        private fun of(route: InAppLink.Route): LinkDestination = when (route) {
            is InAppLink.Route.Browser -> Browser(route.link)
            is InAppLink.Route.System -> System(route.link)
            is InAppLink.Route.Viewer -> Viewer(route.output, route.version)
            InAppLink.Route.Refuse -> Refuse
        }
    }
}
