package glass.relay.bridge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Where Record my day's state is read, in and out of the capture service: whether the wearer
 * switched it on ([capturing]), whether the service runs it ([live]), and the [state] it reports.
 */
object CaptureBus {

    private val _capturing = MutableStateFlow(false)
    private val _live = MutableStateFlow(false)

    /** Written by [RelayCaptureService] and by [setArchiving]. */
    internal val writable = MutableStateFlow(CaptureState.Idle)

    /** The Record my day switch, as the wearer left it. */
    val capturing: StateFlow<Boolean> = _capturing.asStateFlow()

    /** Whether the capture service is running Record my day now. */
    val live: StateFlow<Boolean> = _live.asStateFlow()

    val state: StateFlow<CaptureState> = writable.asStateFlow()

    @Volatile private var seeded = false

    /** Whether an archive file is open. */
    fun setArchiving(open: Boolean) = writable.update { it.copy(archiving = open) }

    internal fun setCapturing(on: Boolean) {
        seeded = true
        _capturing.value = on
    }

    /** The stored switch, once per process; later changes come through [setCapturing]. */
    internal fun seedCapturing(on: Boolean) {
        if (seeded) return
        setCapturing(on)
    }

    internal fun setLive(on: Boolean) {
        _live.value = on
    }
}
