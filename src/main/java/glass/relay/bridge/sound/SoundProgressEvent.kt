package glass.relay.bridge.sound

/** Playback events fed to [SoundProgress.note]. */
enum class SoundProgressEvent { Tick, Paused, Stopped, Ended }
