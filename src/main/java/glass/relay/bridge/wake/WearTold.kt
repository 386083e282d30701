package glass.relay.bridge.wake

import glass.relay.bridge.glasses.AIGlassesStatus
import org.json.JSONObject

/** The wear state as told to the other side. */
data class WearTold(val worn: Boolean, val onFace: Boolean, val glasses: Boolean) {
    fun payload(): JSONObject = JSONObject()
        .put("worn", worn)
        .put("on_face", onFace)
        .put("glasses", glasses)

    companion object {
        /** Maps a glasses status to the told wear state; an unknown worn state counts as worn. */
        fun of(status: AIGlassesStatus): WearTold {
            // Disconnected glasses ignore worn: the result is worn=true, onFace=false,
            // glasses=false.
            val onFace = if (status.connected) status.worn else null
            return WearTold(worn = onFace ?: true, onFace = onFace == true, glasses = status.connected)
        }
    }
}
