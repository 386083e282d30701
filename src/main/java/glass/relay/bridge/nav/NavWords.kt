/*
 * NavWords builds the sentences Relay speaks or shows on the phone about navigation, in English or
 * French. Each method picks a sentence from an outcome, such as a refusal reason or the place the
 * route opened, and fills in the travel mode. The language is fixed when the object is built, so a
 * new NavWords is needed to switch language. The notification body also takes the user's query as
 * NavRules.shown renders it. The class keeps no other state, so its methods can be called in any
 * order.
 */
package glass.relay.bridge.nav

/**
 * What Relay says for navigation, in English or French, so the spoken answer
 * and the words on the phone come from one place.
 */
class NavWords(val language: NavLanguage = NavLanguage.English) {

    /**
     * This is recomputed on each read from the immutable language, so any language other than
     * French falls back to English text.
     */
    private val french: Boolean get() = language == NavLanguage.French

    /** Why a navigation request was turned down. */
    fun refusal(refusal: NavRefusal, mode: NavMode): String = when (refusal) {
        // The when has no else branch, so it compiles only while every NavRefusal value has a
        // case; a new refusal needs a sentence here before the build passes.
        NavRefusal.NothingAsked ->
            if (french) "Je n'ai pas compris où vous voulez aller"
            else "I didn't catch where you want to go"
        NavRefusal.NotNavigating ->
            if (french) "Aucun itinéraire n'est en cours"
            else "There are no directions running"
        NavRefusal.Silent ->
            if (french) "Le mode discret est activé, alors je ne peux pas donner les directions à voix haute tant que vous ne le désactivez pas dans Relay"
            else "Quiet mode is on, so I can't speak directions until you turn it off in Relay"
        NavRefusal.Failed ->
            if (french) "L'itinéraire n'a pas démarré, réessayez dans un instant"
            else "The directions didn't start, try again in a moment"
        NavRefusal.NotificationsOff ->
            if (french) "Je ne peux pas ouvrir Google Maps pendant que Relay est en arrière-plan et que ses notifications sont désactivées"
            else "I can't open Google Maps while Relay is in the background and its notifications are off"
        NavRefusal.StopInGoogleMaps ->
            if (french) "C'est Google Maps qui a l'itinéraire, alors arrêtez-le dans Google Maps"
            else "Google Maps has the directions, so stop them in Google Maps"
        NavRefusal.StatusInGoogleMaps ->
            if (french) "C'est Google Maps qui a l'itinéraire, alors regardez dans Google Maps la distance qui reste"
            else "Google Maps has the directions, so look in Google Maps to see how far is left"
    }

    /** Where the route was opened. */
    fun opened(place: NavPlace, mode: NavMode): String = when (place) {
        // English puts the noun from kind before "directions", while French puts the phrase from
        // how after "itinéraire". For Cycling this gives "your bike directions" and "votre
        // itinéraire à vélo".
        NavPlace.GoogleMaps ->
            if (french) "Google Maps est ouvert avec votre itinéraire ${how(mode)}"
            else "Google Maps is open with your ${kind(mode)} directions"
        NavPlace.Browser ->
            if (french) "Votre itinéraire ${how(mode)} est ouvert dans le navigateur, car Google Maps n'est pas sur ce téléphone"
            else "Your ${kind(mode)} directions are open in the browser because Google Maps isn't on this phone"
    }

    /** Where the route waits for a tap on the phone notification. */
    fun notified(place: NavPlace, mode: NavMode): String = when (place) {
        NavPlace.GoogleMaps ->
            if (french) "Touchez la notification de Relay sur votre téléphone pour lancer votre itinéraire ${how(mode)} dans Google Maps"
            else "Tap the Relay notification on your phone to start your ${kind(mode)} directions in Google Maps"
        NavPlace.Browser ->
            if (french) "Touchez la notification de Relay sur votre téléphone pour voir votre itinéraire ${how(mode)} dans le navigateur"
            else "Tap the Relay notification on your phone to see your ${kind(mode)} directions in the browser"
    }

    // The title and body of the notification on the phone.

    fun noteTitle(): String =
        if (french) "Touchez pour lancer l'itinéraire"
        else "Tap to start directions"

    /**
     * The body is one comma-joined line in the order query, mode, place. For Walking and Browser
     * in English it is the shown query followed by ", on foot, in the browser".
     */
    fun noteBody(query: String, place: NavPlace, mode: NavMode): String {
        val where = when (place) {
            NavPlace.GoogleMaps -> if (french) "dans Google Maps" else "in Google Maps"
            NavPlace.Browser -> if (french) "dans le navigateur" else "in the browser"
        }
        return NavRules.shown(query) + ", " + how(mode) + ", " + where
    }

    // The mode as an English noun ("bike directions") or as a phrase of manner
    // ("by bike", "à vélo").

    private fun kind(mode: NavMode): String =
        if (mode == NavMode.Cycling) "bike" else "walking"

    /**
     * Only Cycling is singled out here and in kind, so every other NavMode value reads as walking
     * or on foot.
     */
    private fun how(mode: NavMode): String =
        if (french) {
            if (mode == NavMode.Cycling) "à vélo" else "à pied"
        } else {
            if (mode == NavMode.Cycling) "by bike" else "on foot"
        }
}
