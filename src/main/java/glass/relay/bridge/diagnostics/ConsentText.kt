package glass.relay.bridge.diagnostics

import java.util.Locale

/**
 * lang lowercases with Locale.ROOT so the prefix check does not depend on the device locale. A
 * null code gives English.
 */
public object ConsentText {
  /** Where consent choices are sent. */
  public const val ENDPOINT: String = "https://api.example/api/app-consent"

  /** The consent wording revision. */
  public const val VERSION: String = "consent-2026-10-11d"

  /** The text language for a language code: French for `fr*`, otherwise English. */
  public fun lang(code: String?): String =
    if (code?.lowercase(Locale.ROOT)?.startsWith("fr") == true) "fr" else "en"
}
