package glass.relay.app.ui

/** Onboarding ticket state: asking, open at a directory and file, none, or failed. */
sealed class Ticket {
    data object Asking : Ticket()
    data class Open(val dir: String, val file: String) : Ticket()
    /**
     * Inside Ticket this shadows Kotlin's Nothing type.
     */
    data object Nothing : Ticket()
    data object Failed : Ticket()
}
