package glass.relay.bridge.computers

/**
 * The one thing you paste on a computer to join it to your account: an install command with your
 * account's join code baked in.
 *
 * The join code IS the entire payload. A non-conforming code silently produces no command.
 */
class JoinCommand private constructor(val boxId: String) {
    /** One command that installs and joins, for a POSIX shell. */
    val line: String get() = line(Shell.Sh)

    /** Equivalent Windows PowerShell installer line. */
    val windowsLine: String get() = line(Shell.PowerShell)

    /**
     * The join code is inserted unquoted into both lines, so only codes that pass the character
     * rule in of() reach here.
     */
    fun line(shell: Shell): String = when (shell) {
        Shell.Sh -> "curl -fsSL $INSTALL_URL | sh -s -- --join $boxId"
        Shell.PowerShell ->
            "$WINDOWS_TLS; \$env:RELAY_JOIN='$boxId'; irm $WINDOWS_INSTALL_URL | iex"
    }

    enum class Shell { Sh, PowerShell }

    /**
     * Two commands are equal when their trimmed join codes match exactly.
     */
    override fun equals(other: Any?): Boolean = other is JoinCommand && other.boxId == boxId
    override fun hashCode(): Int = boxId.hashCode()

    companion object {
        const val INSTALL_URL = "https://relay.example/install"
        const val WINDOWS_INSTALL_URL = "https://relay.example/install.ps1"
        const val WINDOWS_TLS = "[Net.ServicePointManager]::SecurityProtocol='Tls12'"

        /** Build the command for a join code; blank or malformed input produces no command. */
        fun of(boxId: String?): JoinCommand? {
            boxId ?: return null
            val id = boxId.trim()
            if (!id.startsWith("box-")) return null
            val rest = id.substring(4)            // everything after the "box-" prefix
            // The shortest accepted code is "box-" plus 8 characters, for example "box-abcd1234".
            if (rest.length < 8) return null
            // Only ASCII lowercase letters, digits and '-' are accepted after the prefix.
            if (!rest.all { it.code < 0x80 && (it.isLowerCase() || it.isDigit() || it == '-') }) return null
            return JoinCommand(id)
        }
    }
}
