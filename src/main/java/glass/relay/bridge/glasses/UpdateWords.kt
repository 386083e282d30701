/*
 * Defines a closed set of messages shown when a glasses update fails, each case fixing its English
 * sentence in `english`. Reporting code picks one case and reads that text. Object cases hold
 * constant wording, while the three data-class cases build their sentence from one caller-supplied
 * string.
 */
package glass.relay.bridge.glasses

/**
 * The words for a failed glasses update, one case per way the update can go wrong.
 *
 * `when` over this is exhaustive without an `else`, so a case added here must be
 * handled wherever the words are used.
 */
sealed interface UpdateWords {

    /**
     * Each case overrides this once, either with a fixed literal or with text built from its
     * constructor property.
     */
    val english: String

    data object Refused : UpdateWords {
        override val english = "The glasses refused the update."
    }

    data object Restart : UpdateWords {
        override val english = "Restart the glasses, then try the update again."
    }

    data object DifferentModel : UpdateWords {
        override val english = "This file is for a different model of glasses."
    }

    data object Damaged : UpdateWords {
        override val english = "That software file is damaged. Get a fresh copy."
    }

    /**
     * `what` is spliced in when the case is built, so Unreadable("the size check") reads "The
     * glasses answered the size check with something unreadable. Try the update again." Equality
     * and hashing compare `what` only, since `english` is declared in the body.
     */
    data class Unreadable(val what: String) : UpdateWords {
        override val english =
            "The glasses answered $what with something unreadable. Try the update again."
    }

    data object CouldNotReadFile : UpdateWords {
        override val english = "The glasses could not read the file. Try the update again."
    }

    /**
     * Same pattern as Unreadable, ending with the same retry advice.
     */
    data class CouldNotRead(val what: String) : UpdateWords {
        override val english = "The glasses could not read $what. Try the update again."
    }

    data object NeedsCharge : UpdateWords {
        /**
         * The 30% figure lives only in this text; nothing in this type checks the charge level.
         */
        override val english =
            "The glasses need more charge before they will update. Charge them past 30% and try again."
    }

    data object RefusedLeaveOnCharge : UpdateWords {
        override val english =
            "The glasses refused the update. Leave them on charge for a few minutes and try again."
    }

    /**
     * Unlike DifferentModel, this names the model the file targets, so `target` is inserted into
     * the sentence verbatim.
     */
    data class ForModel(val target: String) : UpdateWords {
        override val english = "This file is for $target, not these glasses."
    }

    data object NotASoftwareFile : UpdateWords {
        override val english = "That's not a Relay software file."
    }

    data object ModelUnknown : UpdateWords {
        override val english =
            "Relay cannot tell which model these glasses are, so it will not risk the update. " +
                "Reconnect them and try again."
    }

    data object SamePart : UpdateWords {
        override val english =
            "The glasses kept asking for the same part of the file. " +
                "Try the update again with the glasses beside the phone."
    }

    data object CannotUpdateHere : UpdateWords {
        override val english = "These glasses cannot be updated from this phone."
    }
}
