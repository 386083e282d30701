package glass.relay.bridge.onboarding

/**
 * What the onboarding page is showing.
 */
enum class OnboardingGlyph { Ai, SignIn, Glasses, GlassesCode, Cloud, Computer, Name, PhoneNumber }
