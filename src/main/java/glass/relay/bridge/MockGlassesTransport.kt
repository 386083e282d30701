package glass.relay.bridge

/**
 * The emulator's transport. No build allows it ([TransportProvider] chooses with the mock
 * refused), so it is never made; should it be, it answers exactly as [NoGlassesTransport].
 */
class MockGlassesTransport : GlassesTransport by NoGlassesTransport()
