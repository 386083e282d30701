package glass.relay.bridge.voice

import glass.relay.bridge.glasses.GlassesVolumes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Glue between announcement playback and the [AnnouncementVolume] rule: read
 * the glasses' current volume, ask the rule for a write, write it over the link.
 *
 * The glasses calls run on the shared [work] scope. [prepare] waits at most
 * 2000 ms for them; if no answer comes in time, the call is cancelled and the
 * announcement plays at whatever volume is already set.
 */
class AnnouncementLeveller(
    private val port: VolumePort?,
    private val clock: () -> Long,
    private val memory: VolumeMemory,
    private val work: CoroutineScope,
    private val log: (String) -> Unit = {},
) {
    sealed interface Outcome {
        /** Nothing to do: not an announcement, silent, disabled, unknown room, no port, or no plan. */
        data object Skipped : Outcome

        /** The glasses were set as described. */
        data class Set(val set: AnnouncementVolume.AutoSet) : Outcome

        /** Read, write or answer failed; the announcement plays at the current volume. */
        data class Failed(val why: String) : Outcome
    }

    /** All rule state + persistence wiring sits behind this one short synchronized section. */
    private val lock = Any()
    // The box flag starts false until setBoxFlag is called.
    private val rule = AnnouncementVolume(
        boxFlag = false,
        phoneSetting = memory.bool("relay.volume.auto"),
        remembered = AnnouncementVolume.load(memory),
    )

    /** Read at decision time, not at construction. */
    private var bandSource: () -> RoomBand = { RoomBand.Unknown }

    /** Point at the live room resolver. Before this, the rule gets [RoomBand.Unknown] and does nothing. */
    fun setBandSource(source: () -> RoomBand) = synchronized(lock) { bandSource = source }

    /** Passes the box flag on to the rule. */
    fun setBoxFlag(on: Boolean) = synchronized(lock) { rule.boxFlag = on }

    /** A copy of the rule's current state. */
    fun getState(): AnnouncementVolume = synchronized(lock) { rule.copy() }

    /**
     * Reads the glasses' volume, asks the rule for a write and applies it,
     * waiting at most 2000 ms for the answer.
     */
    suspend fun prepare(announcement: Boolean, silent: Boolean): Outcome {
        // Runs before the early returns, so the phone setting is refreshed on every call, even
        // skipped ones.
        val (enabled, band) = gate()
        val bearer = port ?: return Outcome.Skipped
        if (!announcement || silent || !enabled || band == RoomBand.Unknown) return Outcome.Skipped
        val commit = work.async {
            val current = try {
                bearer.getVolume()
            } catch (e: Exception) {
                // Rethrow so that cancelling the job after the timeout ends it quietly instead of
                // reporting it as a read failure.
                if (e is CancellationException) throw e
                return@async Outcome.Failed("read failed: $e")
            }
            // The reading is learned from inside judge even when the rule then returns no plan.
            val plan = judge(current, band, clock()) ?: return@async Outcome.Skipped
            try {
                bearer.setVolume(plan.write)
            } catch (e: Exception) {
                // Same as the read: cancellation must not be reported as a failed write.
                if (e is CancellationException) throw e
                return@async Outcome.Failed("write failed: $e")
            }
            // Record only after the write returned without error; a failed or cancelled write
            // leaves the rule's state untouched.
            record(plan.set)
            Outcome.Set(plan.set)
        }
        // A call that does not answer in time is abandoned.
        val outcome = withTimeoutOrNull(2000L) { commit.await() } ?: run {
            // The timeout only stops waiting here; the async job runs on the shared work scope, so
            // it has to be cancelled separately to stop the glasses call.
            commit.cancel()
            Outcome.Failed("no answer from the glasses in 2000 ms")
        }
        if (outcome is Outcome.Failed) {
            log("RelayVolume: announcement plays at the current volume: ${outcome.why}")
        }
        return outcome
    }

    /**
     * Reads the phone setting and the room band together under the lock, so a
     * fresh value is never paired with a stale one.
     */
    private fun gate(): Pair<Boolean, RoomBand> = synchronized(lock) {
        // Re-read on each call so a changed setting takes effect without rebuilding the leveller.
        rule.phoneSetting = memory.bool("relay.volume.auto")
        rule.isEnabled to bandSource()
    }

    /**
     * Records and persists a manual change seen in the reading, then returns
     * the rule's plan for this reading.
     */
    internal fun judge(reading: GlassesVolumes, band: RoomBand, atMs: Long): AnnouncementVolume.Plan? = synchronized(lock) {
        // Learn from the reading first.
        rule.noteReading(reading, atMs)?.let {
            // Persisted while still holding the lock, so the stored state matches the rule's
            // state.
            AnnouncementVolume.store(it, memory)
            log("RelayVolume: the wearer set ${it.volumeClass.raw} to ${it.percent}% in a ${it.band.raw} room; remembered")
        }
        rule.plan(announcement = true, silent = false, band = band, reading = reading, atMs = atMs)
    }

    /** Record an auto-set only once the write actually landed; see noteAutoSet. */
    internal fun record(set: AnnouncementVolume.AutoSet) = synchronized(lock) { rule.noteAutoSet(set) }
}
