package glass.relay.bridge.accounts

/** The client-owned brand table: per connector kind, the brand color and the
 * bundled resource name of its mark. */
object ConnectorMarks {
    /** The brand color per kind, as 0xRRGGBB. */
    val BRAND: Map<String, Int> = mapOf(
        "atlassian" to 0x0052CC,
        "calendar" to 0x4285F4,
        "cloudflare" to 0xF38020,
        "figma" to 0xF24E1E,
        "github" to 0x181717,
        "gmail" to 0xEA4335,
        "hubspot" to 0xFF7A59,
        "linear" to 0x5E6AD2,
        "notion" to 0x000000,
        "sentry" to 0x362D59,
        "strava" to 0xFC4C02,
        "stripe" to 0x635BFF,
        "supabase" to 0x3FCF8E,
        "todoist" to 0xE44332,
        "uber" to 0x000000,
        "vercel" to 0x000000,
        "youtube-publish" to 0xFF0000,
        "tiktok-publish" to 0x000000,
        "instagram-publish" to 0xFF0069,
        "instagram" to 0xFF0069,
        "outlook" to 0x0078D4,
        "drive" to 0x4285F4,
        "claude" to 0xD97757,
        "chatgpt" to 0x000000,
        "instacart" to 0x43B02A,
    )

    /** Coding connector kinds mapped to the brand they are shown under. */
    val CODING: Map<String, String> = mapOf(
        "claude-code" to "claude",
        "codex" to "chatgpt",
    )

    /** Whether the kind has an entry in the brand table. */
    fun hasMark(kind: String): Boolean = BRAND.containsKey(kind)

    /** The kind's brand color, or null when the kind has none. */
    fun brand(kind: String): Int? = BRAND[kind]

    /** The bundled drawable name for a mark slug ("linear" to
     * "brand_linear"). */
    fun resourceName(kind: String): String = "brand_${kind.replace('-', '_')}"

    /** The monogram for a title: its first alphanumeric character, uppercased,
     * falling back to the kind. */
    fun monogram(title: String, kind: String): String =
        listOf(title, kind).firstNotNullOfOrNull { it.firstOrNull(Char::isLetterOrDigit) }
            ?.toString()?.uppercase() ?: "?"
}

/** Whether the character is an ASCII hexadecimal digit. */
internal fun Char.isHex(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
