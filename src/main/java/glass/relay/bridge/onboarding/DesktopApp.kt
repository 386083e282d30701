package glass.relay.bridge.onboarding

/**
 * Getting hold of the desktop app from the phone: the string keys of its copy, and
 * the mail that carries the download link.
 */
object DesktopApp {
    const val ADDRESS = "downloads.example/download"
    /**
     * Every mail and share carries this link, so changing ADDRESS changes both.
     */
    const val DOWNLOAD_URL = "https://$ADDRESS"

    /** Send the app to the user's own mail. */
    const val EMAIL_BUTTON_KEY = "setup_desktop_email"

    /** Share the link instead. */
    const val SHARE_BUTTON_KEY = "setup_desktop_share"

    const val NAME_KEY = "setup_desktop_name"

    const val APP_INSTEAD_KEY = "setup_desktop_app_instead"
    const val COMMAND_INSTEAD_KEY = "setup_desktop_command_instead"

    /** Keys of the mail draft. */
    const val MAIL_SUBJECT_KEY = "setup_desktop_mail_subject"
    const val MAIL_LEAD_KEY = "setup_desktop_mail_lead"
    const val MAIL_GET_KEY = "setup_desktop_mail_get"

    /** The trimmed address, or null when there is none. */
    fun signInEmail(email: String?): String? = email?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A blank or all-space address picks the plain line, just as null does.
     */
    fun lineKey(email: String?) =
        if (signInEmail(email) != null) "setup_desktop_line_email" else "setup_desktop_line"

    /**
     * Chosen by the same trimmed-address test as lineKey, so the screen and the mail agree.
     */
    fun mailSignInKey(email: String?) =
        if (signInEmail(email) != null) "setup_desktop_mail_sign_in_email" else "setup_desktop_mail_sign_in"

    /**
     * @param lead the opening line of the mail.
     * @param signIn the sign-in step, written after the download link.
     * @param notice what the builds do not yet cover, appended when given.
     */
    fun mailBody(lead: String, signIn: String, notice: String? = null) = buildString {
        // The layout is lead, blank line, link, blank line, sign-in, then a blank line and the
        // notice if one is given, and a final newline.
        append(lead)
        append("\n\n")
        append(DOWNLOAD_URL)
        append("\n\n")
        append(signIn)
        if (notice != null) {
            append("\n\n")
            append(notice)
        }
        append('\n')
    }

    /**
     * Both builds use the general name. A single build names its platform.
     */
    fun nameKey(downloads: DesktopDownloads) = when {
        downloads.mac && downloads.windows -> NAME_KEY
        downloads.mac -> "setup_desktop_name_mac"
        downloads.windows -> "setup_desktop_name_windows"
        else -> "setup_desktop_name_none"
    }

    /** Nothing, rather than a sentence about nothing, when both builds exist. */
    fun noticeKey(downloads: DesktopDownloads) = when {
        // The notice names the missing platform: mac only gives the windows notice.
        downloads.mac && downloads.windows -> null
        downloads.mac -> "setup_desktop_notice_windows"
        downloads.windows -> "setup_desktop_notice_mac"
        else -> "setup_desktop_notice_none"
    }
}
