package glass.relay.bridge.account

/** Which step of the sign-in is on screen. */
enum class SignInStage { Email, Code, Done }
