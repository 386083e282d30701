package glass.relay.bridge.people

/**
 * One raw on-device contact — the input to the pure [ContactImport.card]
 * transform. Phones/emails/socials are pre-joined per contact (one list each).
 */
data class ContactRecord(
    val identifier: String,
    val given: String = "",
    val family: String = "",
    val org: String = "",
    val title: String = "",
    val city: String = "",
    val phones: List<Labeled> = emptyList(),
    val emails: List<Labeled> = emptyList(),
    val socials: List<Social> = emptyList(),
) {
    /** A phone/email value plus its label. */
    data class Labeled(val label: String = "", val value: String)

    /** A social row; [user] is the user name, [url] the profile-URL fallback. */
    data class Social(val service: String, val user: String = "", val url: String = "")
}
