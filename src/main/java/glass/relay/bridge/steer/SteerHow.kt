package glass.relay.bridge.steer

/// How a drive landed, with the string it carries on the wire.
enum class SteerHow(val wire: String) {
    /**
     * The wire text is kept apart from the constant name, so renaming a constant leaves it
     * unchanged.
     */
    SHOWN("shown"),
    NOTIFIED("notified"),
    PRESSED("pressed"),
    POINTED("pointed"),
    REFUSED("refused"),
}
