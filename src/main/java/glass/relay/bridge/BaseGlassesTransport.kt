package glass.relay.bridge

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Shared event plumbing so concrete transports only implement their own commands. */
abstract class BaseGlassesTransport : GlassesTransport {
    private val _events = MutableSharedFlow<GlassesEvent>(extraBufferCapacity = 64)
    override val events: Flow<GlassesEvent> = _events.asSharedFlow()
    protected fun emit(event: GlassesEvent) {
        // This never suspends. Once 64 events wait on a slow collector, later events are dropped.
        _events.tryEmit(event)
    }
}
