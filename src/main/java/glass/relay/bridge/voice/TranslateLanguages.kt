/*
 * A fixed list of sixteen language codes offered for translation.
 */
package glass.relay.bridge.voice

/**
 * Languages offered for translation.
 */
object TranslateLanguages {
  val offered: List<String> = listOf(
    "en", "fr", "es", "ht", "pt", "ar", "zh", "de",
    "it", "ja", "ko", "ru", "uk", "vi", "hi", "tl",
  )
}
