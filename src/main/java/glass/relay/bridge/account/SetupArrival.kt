/*
 * Holds the setup key names and treats an empty sign-in email as null.
 */
package glass.relay.bridge.account

object SetupArrival {

    const val LINE_KEY: String = "setup_signed_in_as"

    const val SIGNED_IN_BY_LINK_KEY: String = "onboarding.signedInByLink"

    fun signedInAs(email: String?): String? = email?.takeIf { it.isNotEmpty() }
}
