package glass.relay.bridge.finance

import java.util.Base64

/**
 * The proof carried beside a [FinanceRecord]: the phone's own text, an optional screenshot (image
 * bytes when inline, a link accepted by [FinanceSource.web] otherwise), and an optional attachment
 * descriptor (`att_<token>`).
 */
data class FinanceProof(
    val text: String?,
    val image: ByteArray?,
    val imageUrl: String?,
    val attachment: String?,
) {
    /** True if any proof rides along. */
    val isPresent: Boolean
        get() = text != null || image != null || imageUrl != null || attachment != null

    // ByteArray has identity equality; compare by content so the record value-compares.
    override fun equals(other: Any?): Boolean =
        other is FinanceProof &&
            text == other.text && imageUrl == other.imageUrl &&
            attachment == other.attachment && image.contentEquals(other.image)

    /**
     * The image bytes are hashed by content, matching equals, so equal proofs hash alike.
     */
    override fun hashCode(): Int =
        listOf(text, imageUrl, attachment, image?.contentHashCode()).hashCode()

    companion object {
        /**
         * Resolve the proof out of a record's field map. Never throws: a screenshot that is not an
         * accepted shape is dropped (the text still lands).
         */
        fun decode(c: FinanceFields): FinanceProof {
            // Any of these keys may carry the screenshot. Its value is either an inline data URL
            // or a link.
            val raw = c.string("screenshot", "screenshot_url", "capture", "image")

            var image: ByteArray? = null
            var imageUrl: String? = null
            if (raw != null) {
                val comma = raw.indexOf(',')
                // The header before the first comma must end in ";base64". A plain
                // "data:image/svg+xml,<svg…>" is not inline and falls through to the link check.
                val isInlineJpeg =
                    raw.startsWith("data:image/") && comma > 0 &&
                        raw.substring(0, comma).endsWith(";base64")
                if (isInlineJpeg) {
                    val bytes = try {
                        // Malformed base64 yields null instead of throwing, which keeps decode's
                        // never-throws rule.
                        Base64.getDecoder().decode(raw.substring(comma + 1))
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                    // An empty payload leaves image null, so isPresent does not report a
                    // screenshot that has no bytes.
                    if (bytes != null && bytes.isNotEmpty()) image = bytes
                } else if (FinanceSource.web(raw, true) != null) {
                    imageUrl = raw
                }
            }

            val text = c.string("text", "confirmation", "summary")
            val rawAtt = c.string("screenshot_att", "attachment")
            // A descriptor without the "att_" prefix is dropped rather than passed on.
            val attachment = rawAtt?.takeIf { it.startsWith("att_") }

            return FinanceProof(text = text, image = image, imageUrl = imageUrl, attachment = attachment)
        }
    }
}
