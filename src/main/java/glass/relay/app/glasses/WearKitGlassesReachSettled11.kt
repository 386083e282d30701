package glass.relay.app.glasses

import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.AIGlassesStatus
import kotlin.jvm.internal.Ref

internal class WearKitGlassesReachSettled11(private val began: Ref.BooleanRef) {
    /**
     * Connecting or Looking records that an attempt began. After that, Off also ends the wait, so
     * Looking then Off gives true. Other states never settle.
     */
    operator fun invoke(status: AIGlassesStatus) =
        //  Off only counts as settled once an attempt has been seen to begin.
        when (status.link) {
            AIGlassesLink.Connecting, AIGlassesLink.Looking -> { began.element = true
                false
            }
            AIGlassesLink.Connected -> true
            AIGlassesLink.Off -> began.element
            else -> false
        }
}
