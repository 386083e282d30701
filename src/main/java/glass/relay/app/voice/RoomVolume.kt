package glass.relay.app.voice

import android.content.Context
import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.voice.AnnouncementVolume
import glass.relay.bridge.voice.RoomWatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Room-adaptive announcement volume as the settings see it: whether the box offers it (the
 * `room_volume` flag of its `talk.state`), the owner's switch, and the room the microphone hears.
 */
class RoomVolume(context: Context) : AppLink.User, RelaydLink.Listener {

    private val prefs = context.applicationContext.getSharedPreferences("relay", Context.MODE_PRIVATE)

    /** The room level the wake listener's microphone feeds. */
    val room = RoomWatch { System.currentTimeMillis() }

    private val _offered = MutableStateFlow(false)
    val offered: StateFlow<Boolean> = _offered

    private val _auto = MutableStateFlow(prefs.getBoolean(AnnouncementVolume.SETTING_KEY, false))
    val auto: StateFlow<Boolean> = _auto

    @Volatile private var held: RelaydLink? = null

    /** The owner's switch, kept under the key the announcement leveller reads. */
    fun setAuto(on: Boolean) {
        prefs.edit().putBoolean(AnnouncementVolume.SETTING_KEY, on).apply()
        _auto.value = on
    }

    override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
        held = link
        link.addListener(this)
    }

    override fun detached() {
        held?.removeListener(this)
        held = null
    }

    override fun onFrame(envelope: RelayEnvelope) {
        AnnouncementVolume.boxFlag(envelope)?.let { _offered.value = it }
    }
}
