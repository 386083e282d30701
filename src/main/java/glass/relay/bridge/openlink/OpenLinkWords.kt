/*
 * Supplies the user-facing sentences for the open-link card and its refusals, in French or
 * English. The language is settled once at construction, and each method picks its wording from
 * that flag.
 */
package glass.relay.bridge.openlink

import glass.relay.bridge.meet.MeetLanguage

/** The words for the open-link card and its refusals, in French or English. */
class OpenLinkWords(language: String?) {

    /**
     * Any result of MeetLanguage.of other than "fr" gives English.
     */
    val french: Boolean = MeetLanguage.of(language) == "fr"

    /**
     * An empty app name drops the "in" clause, so "" gives "Tap to open" rather than a dangling
     * "Tap to open in ".
     */
    fun tapTitle(app: String): String = when {
        app.isEmpty() -> if (french) "Touchez pour ouvrir" else "Tap to open"
        else -> (if (french) "Touchez pour ouvrir dans " else "Tap to open in ") + app
    }

    /**
     * Null and empty names both get the generic sentence; otherwise the name leads, so "X" gives
     * "X isn't on this phone".
     */
    fun noApp(name: String?): String = when {
        !name.isNullOrEmpty() ->
            name + if (french) " n'est pas sur ce téléphone" else " isn't on this phone"
        else -> if (french) "Aucune app sur ce téléphone n'ouvre ce lien"
                else "No app on this phone opens that link"
    }

    /**
     * This when has no else, so every OpenLinkRefusal case needs a sentence here; only
     * BlockedScheme puts its scheme into the text.
     */
    fun refusal(why: OpenLinkRefusal): String = when (why) {
        OpenLinkRefusal.Empty ->
            if (french) "Le lien était vide" else "The link was empty"
        OpenLinkRefusal.TooLong ->
            if (french) "Ce lien est trop long pour être ouvert"
            else "That link is too long to open"
        OpenLinkRefusal.NotALink ->
            if (french) "Ce n'est pas un lien que le téléphone peut ouvrir"
            else "That isn't a link the phone can open"
        is OpenLinkRefusal.BlockedScheme ->
            if (french) "Relay n'ouvre pas les liens ${why.scheme}"
            else "Relay doesn't open ${why.scheme} links"
        is OpenLinkRefusal.OwnScheme ->
            if (french) "Relay n'ouvre pas ses propres liens"
            else "Relay doesn't open its own links"
        OpenLinkRefusal.NotificationsOff ->
            if (french) "Les notifications de Relay sont désactivées, et Relay n'était pas à l'écran"
            else "Relay isn't allowed to show notifications, and it wasn't on screen"
        OpenLinkRefusal.NotifyFailed ->
            if (french) "Relay n'a pas pu afficher la notification, et Relay n'était pas à l'écran"
            else "Relay couldn't show the notification, and it wasn't on screen"
    }
}
