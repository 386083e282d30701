/*
 * Fixed strings shared with the server: import source names, JSON keys, and the media tags sent in
 * import reports.
 */
package glass.relay.bridge.meet

/** The names shared with the server, fixed in one place. */
object MeetPeopleWire {
    const val FACEBOOK: String = "facebook_export"
    const val LINKEDIN: String = "linkedin_export"
    const val INSTAGRAM: String = "instagram"
    const val CONTACTS: String = "contacts"

    const val SUMMARY: String = "summary"

    /** `people[]` — who the file is about. */
    const val PEOPLE: String = "people"

    /** `offers[]`. */
    const val OFFERS: String = "offers"

    /** What the phone tells the server it imported. */
    const val FILE_MEDIA: String = "file"
    /**
     * Same text as CONTACTS, but a separate constant used as the media tag.
     */
    const val CONTACTS_MEDIA: String = "contacts"
}
