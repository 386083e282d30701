package glass.relay.app.conversation

import glass.relay.app.sound.SoundPlayer
import glass.relay.bridge.sound.SoundSession

/**
 * The sound player's controls, each one posted through [post] to run on the [SoundSession].
 */
internal class PostedSoundControls(
    private val post: (() -> Unit) -> Unit,
    private val sounds: SoundSession,
) : SoundPlayer.Controls {
    /**
     * Each control returns as soon as its block is handed to post; the session call runs whenever
     * post runs it.
     */
    override fun pause() = post { sounds.userPaused() }
    override fun play() = post { sounds.userResumed() }
    override fun stop() = post { sounds.stopAll() }
    override fun focusLost(transient: Boolean) = post { sounds.focusLost(transient) }
    override fun focusGained() = post { sounds.focusGained() }
}
