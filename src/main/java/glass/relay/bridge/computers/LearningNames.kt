package glass.relay.bridge.computers

/**
 * Display names for identifiers reported by a computer, such as bundle ids like com.apple.safari.
 */
object LearningNames {

    /** Bundle-id → display name. Curated because capitalization is not reliably derivable
     *  from the id. */
    private val APPS: Map<String, String> = mapOf(
        "com.apple.passwords" to "Passwords",
        "com.apple.keychainaccess" to "Keychain Access",
        "com.1password.1password" to "1Password",
        "com.agilebits.onepassword7" to "1Password 7",
        "com.bitwarden.desktop" to "Bitwarden",
        "org.keepassxc.keepassxc" to "KeePassXC",
        "com.lastpass.lastpass" to "LastPass",
        "in.sinew.enpass-desktop" to "Enpass",
        // Browsers.
        "com.google.chrome" to "Google Chrome",
        "com.google.chrome.beta" to "Google Chrome Beta",
        "com.google.chrome.dev" to "Google Chrome Dev",
        "com.google.chrome.canary" to "Google Chrome Canary",
        "org.chromium.chromium" to "Chromium",
        "com.brave.browser" to "Brave Browser",
        "com.brave.browser.beta" to "Brave Browser Beta",
        "com.brave.browser.nightly" to "Brave Browser Nightly",
        "com.microsoft.edgemac" to "Microsoft Edge",
        "com.microsoft.edgemac.beta" to "Microsoft Edge Beta",
        "com.microsoft.edgemac.dev" to "Microsoft Edge Dev",
        "com.microsoft.edgemac.canary" to "Microsoft Edge Canary",
        "com.vivaldi.vivaldi" to "Vivaldi",
        "com.apple.safari" to "Safari",
    )

    /** The curated display name for a bundle id (trimmed, case-insensitive), or null if unlisted. */
    fun app(bundle: String): String? = APPS[bundle.trim().lowercase()]

    /** Known top-level domain labels. */
    val TOP_LEVEL = setOf("com", "org", "net", "io", "app", "dev", "co", "me", "ai", "tv", "so", "company",
        "us", "ca", "uk", "eu", "de", "fr", "ch", "nl", "se", "no", "fi", "dk", "jp", "cn", "ru", "in", "au", "br")
}
