package glass.relay.app.conversation

import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.wake.BoxTold
import kotlinx.coroutines.flow.FlowCollector

/** Tells the hub's [BoxTold], if any, that the glasses status changed. */
internal class BoxTellingCollector(private val hub: ConversationHub) : FlowCollector<AIGlassesStatus> {
    override suspend fun emit(value: AIGlassesStatus) {
        // Ignores the status value itself; emissions are dropped while the hub has no BoxTold.
        hub.boxTold?.glassesChanged()
    }
}
