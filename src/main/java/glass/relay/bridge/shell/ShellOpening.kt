package glass.relay.bridge.shell

/** Which opening the shell starts with. */
enum class ShellOpening {
    Shown,
    Settings,
}
