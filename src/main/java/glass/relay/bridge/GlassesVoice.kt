package glass.relay.bridge

import glass.relay.bridge.capture.VoiceChannel

/** Voice channel of the glasses. */
interface GlassesVoice : VoiceChannel
