package glass.relay.bridge.glasses

import glass.relay.bridge.meet.MeetLanguage

/**
 * The words of the glasses camera and connection paths, in French when
 * [MeetLanguage.of] says the language is French and in English otherwise.
 */
object GlassesCameraWords {
    /** The code a refusal carries when the glasses cannot film. */
    const val VIDEO_UNSUPPORTED = "video_unsupported"

    fun unknownRequest(language: String?) = if (MeetLanguage.of(language) == "fr") {
        "Ce téléphone ne connaît pas cette demande de caméra. Mettez Relay à jour."
    } else {
        "This phone doesn't know that camera request. Update Relay."
    }

    fun notAllowed(language: String?) = if (MeetLanguage.of(language) == "fr") {
        "L’enregistrement n’est pas encore autorisé sur ce téléphone."
    } else {
        "Recording isn't allowed on this phone yet."
    }

    fun busy(language: String?) = if (MeetLanguage.of(language) == "fr") {
        "Les lunettes sont occupées. Réessayez dans un instant."
    } else {
        "The glasses are busy. Try again in a moment."
    }

    fun notConnected(language: String?) = if (MeetLanguage.of(language) == "fr") {
        "Les lunettes ne sont pas connectées."
    } else {
        "The glasses are not connected."
    }

    /** Why the glasses cannot be reached; each case has its own repair. */
    enum class Unreached(val code: String, val detail: String) {
        /** No pair saved on this phone. */
        NeverFound("never_found", "no pair saved on this phone"),

        /** A saved pair, but the nearby-devices permission is off. */
        NearbyOff("nearby_off", "nearby devices off for Relay"),

        /** Permission granted, but Bluetooth is off. */
        BluetoothOff("bluetooth_off", "bluetooth off"),

        /** Everything is in order and the glasses are simply not connected. */
        NotConnected("not_connected", "not connected"),
        ;
    }

    /** The first thing standing between this phone and the glasses. */
    fun unreached(paired: Boolean, nearbyAllowed: Boolean, bluetoothOn: Boolean): Unreached = when {
        !paired -> Unreached.NeverFound
        !nearbyAllowed -> Unreached.NearbyOff
        !bluetoothOn -> Unreached.BluetoothOff
        else -> Unreached.NotConnected
    }

    /**
     * The `when` must cover every case, so a new Unreached case needs a message here.
     */
    fun unreached(why: Unreached, language: String?): String = when (why) {
        Unreached.NeverFound -> if (MeetLanguage.of(language) == "fr") {
            "Relay n’a pas encore trouvé vos lunettes. Ouvrez l’écran Lunettes de Relay pour les connecter."
        } else {
            "Relay hasn't found your glasses yet. Open Relay's Glasses screen to connect them."
        }

        Unreached.NearbyOff -> if (MeetLanguage.of(language) == "fr") {
            "Relay a besoin de l’autorisation Appareils à proximité pour joindre vos lunettes. Activez-la dans l’écran Lunettes de Relay."
        } else {
            "Relay needs Nearby devices to reach your glasses. Turn it on in Relay's Glasses screen."
        }

        Unreached.BluetoothOff -> if (MeetLanguage.of(language) == "fr") {
            "Le Bluetooth est désactivé sur ce téléphone. Activez-le pour joindre vos lunettes."
        } else {
            "Bluetooth is off on this phone. Turn it on to reach your glasses."
        }

        // NotConnected reuses the plain not-connected words.
        Unreached.NotConnected -> notConnected(language)
    }

    /**
     * `code` always follows `why`. Only the `hands` text can be overridden.
     */
    fun refusal(why: Unreached, language: String?, detail: String = why.detail): GlassesRefusal = GlassesRefusal(
        kind = GlassesRefusal.Kind.NotConnected,
        message = unreached(why, language),
        detail = detail,
        code = why.code,
    )

    /** Spoken when the glasses cannot film from the app. */
    fun cannotFilm(language: String?) = if (MeetLanguage.of(language) == "fr") {
        "Ces lunettes ne peuvent pas filmer depuis l’app."
    } else {
        "These glasses can't film from the app."
    }

    /**
     * The code is fixed to VIDEO_UNSUPPORTED, so `byDesign` holds for every refusal built here.
     */
    fun cannotFilmRefusal(language: String?, detail: String): GlassesRefusal = GlassesRefusal(
        kind = GlassesRefusal.Kind.Unsupported,
        message = cannotFilm(language),
        detail = detail,
        code = VIDEO_UNSUPPORTED,
    )

    /**
     * The `reason` code for an answer: the code of a not-connected refusal,
     * [VIDEO_UNSUPPORTED] for a by-design one, and null otherwise.
     */
    fun answerReason(refusal: GlassesRefusal?): String? = when {
        refusal == null -> null
        // These codes use only letters and underscores, so `answer` keeps them as its `reason`.
        refusal.kind == GlassesRefusal.Kind.NotConnected -> refusal.code
        // An Unsupported refusal with any other code gets a null reason.
        byDesign(refusal) -> VIDEO_UNSUPPORTED
        else -> null
    }

    /**
     * Both the kind and the code must match; either one alone is not by design.
     */
    fun byDesign(refusal: GlassesRefusal?): Boolean = refusal != null &&
        refusal.kind == GlassesRefusal.Kind.Unsupported &&
        refusal.code == VIDEO_UNSUPPORTED

    fun didNotStop(language: String?) =
        if (MeetLanguage.of(language) == "fr") "Les lunettes n’ont pas arrêté de filmer." else "The glasses did not stop filming."

    fun didNotAnswer(language: String?) =
        if (MeetLanguage.of(language) == "fr") "Les lunettes n’ont pas répondu." else "The glasses did not answer."

    fun couldNotTake(language: String?) =
        if (MeetLanguage.of(language) == "fr") {
            "Les lunettes n’ont pas pu prendre la photo."
        } else {
            "The glasses couldn't take the picture."
        }

    fun noSpace(language: String?) =
        if (MeetLanguage.of(language) == "fr") {
            "Les lunettes n’ont plus de place pour une photo."
        } else {
            "The glasses are out of space for a picture."
        }

    fun onItsWay(language: String?) =
        if (MeetLanguage.of(language) == "fr") "Votre photo arrive." else "Your photo is on its way."

    fun didNotCome(language: String?) =
        if (MeetLanguage.of(language) == "fr") {
            "Votre photo n’est pas arrivée. Appuyez de nouveau sur le bouton de la branche droite."
        } else {
            "Your photo didn't come through. Press the button on the right temple again."
        }
}
