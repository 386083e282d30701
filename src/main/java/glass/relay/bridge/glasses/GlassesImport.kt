package glass.relay.bridge.glasses

import java.io.File

/** Drives one import from the glasses to its finish.
 *
 *  It waits out a busy device before pulling, asks again when the glasses
 *  refuse a pull as busy before anything landed, and gives the microphone back
 *  when it is done.
 *
 *  Mechanics stay at the edge behind [source]; this decides who waits for whom
 *  and what done means. */
class GlassesImport(
    private val source: GlassesMediaSource,
    /** The phone folder the files land in. */
    private val dir: File,
    /** The stream to release while the transfer runs, or null when there is none. */
    private val mic: SharedGlassesStream?,
    /** The hold that decides when the microphone is given back. */
    private val hold: AIGlassesImportHold,
    /** Run [run] after [ms] — the give-back waits behind a delay. */
    private val schedule: (ms: Long, run: () -> Unit) -> Unit,
    /** Wait [ms]. */
    private val sleep: (ms: Long) -> Unit,
    private val publish: (ImportState) -> Unit,
    /** Once per landed file that is on disk. */
    private val onFile: (File, GlassesMediaKind) -> Unit,
    /** Classifies a transfer that failed. */
    private val classify: (Throwable) -> ImportFailure = Companion::failureOf,
    private val log: (String) -> Unit = {},
) {

    // Written by cancel() from another thread while run() blocks; the retry loop reads it so that
    // a cancel turns any pull failure into Cancelled.
    @Volatile
    private var cancelled = false

    private class ImportStopped(val why: ImportFailure) : Exception()

    fun cancel() {
        cancelled = true
        source.cancel()
    }

    /** Blocking. Returns the terminal state it published. */
    fun run(): ImportState {
        // Returns before the hold begins and before the microphone is paused, so there is nothing
        // to give back on this path.
        if (!source.available()) return finish(ImportState.Failed(ImportFailure.NotConnected, 0))
        publish(ImportState.Starting)
        synchronized(hold) { hold.begin() }
        val paused = mic?.pause("an import", true)
        // Devices that keep saying busy get no plain retries.
        val retries = if (source.asksBusyAgain) 0 else 3
        var landed = 0
        // Set after the first successful wait for the glasses to be free, so that
        // wait-and-ask-again happens at most once per run.
        var sawBusy = false
        val state: ImportState = try {
            // Wait out whatever the glasses are busy with before the first pull.
            if (!untilFree())
                throw ImportStopped(if (cancelled) ImportFailure.Cancelled else ImportFailure.Stuck)
            var attempt = 0
            while (true) {
                try {
                    source.pull(dir) { event ->
                        when (event) {
                            is PullEvent.Progress -> publish(
                                ImportState.Copying(number(event.index, event.count), event.count, event.percent))
                            is PullEvent.Landed -> {
                                val file = File(event.savePath)
                                // Counted even when the file is not on disk. Once it is above
                                // zero, a later busy refusal is no longer retried.
                                landed++
                                log("RelayImport: ${file.name} landed (${event.index}/${event.count})")
                                if (file.isFile)
                                    onFile(file, GlassesMediaKind.of(file.name))
                                publish(ImportState.Copying(number(event.index, event.count), event.count, 100))
                            }
                        }
                    }
                    break
                } catch (e: Throwable) {
                    // A cancel wins over whatever the error says.
                    val failure = if (cancelled) ImportFailure.Cancelled else classify(e)
                    log("RelayImport: attempt ${attempt + 1} failed — $failure: ${e.message}")
                    // Busy before anything landed is worth asking again.
                    val certain = failure == ImportFailure.Busy && landed == 0
                    // With retries = 3 there are up to four pulls, 3 s apart, before the glasses
                    // are asked what they are busy with.
                    if (certain && attempt < retries && !cancelled) {
                        sleep(3_000)
                        attempt++
                        continue
                    }
                    if (certain && !cancelled) {
                        val busyWith = source.busyWith()
                        // A null busyWith means the glasses refused as busy but report no work.
                        // That case skips the wait.
                        if (busyWith != null && !sawBusy) {
                            log("RelayImport: the glasses were busy (${busyWith.wire}); asking again once they are free")
                            // A timeout or a cancel during this wait both end as Stuck.
                            if (untilFree()) {
                                sawBusy = true
                                continue
                            }
                            throw ImportStopped(ImportFailure.Stuck)
                        }
                        // Still busy after waiting once, or a device that will keep saying so.
                        if (source.asksBusyAgain || sawBusy)
                            throw ImportStopped(ImportFailure.Stuck)
                    }
                    // The classified failure, including Busy when a file had already landed.
                    throw ImportStopped(failure)
                }
            }
            ImportState.Done(landed)
        } catch (stopped: ImportStopped) {
            ImportState.Failed(stopped.why, landed)
        } finally {
            // Runs on every exit. A throwable other than ImportStopped still propagates, with no
            // terminal state published.
            giveBack(paused)
        }
        return finish(state)
    }

    /** Waits until the glasses report no work, time-boxed so a stuck device
     *  ends the import instead of hanging it. Returns false on a timeout or a
     *  cancel. */
    private fun untilFree(): Boolean {
        var waited = 0L
        var busyWith: GlassesWork? = null
        while (!cancelled) {
            // Returns true at once, without sleeping, when the glasses are free at the first
            // query.
            val now = source.busyWith() ?: break
            if (busyWith == null) log("RelayImport: the glasses are busy (${now.wire}); waiting for them to be free")
            busyWith = now
            // Checked after each busy reply: 15000 / 500 gives 30 sleeps, so at most 31 queries
            // before giving up.
            if (waited >= FREE_WAIT_MS) return false
            sleep(FREE_POLL_MS)
            waited += FREE_POLL_MS
        }
        if (busyWith != null && !cancelled) log("RelayImport: the glasses are free after $waited ms")
        return !cancelled
    }

    private fun giveBack(paused: SharedGlassesStream.Paused?) {
        val held = synchronized(hold) { hold.end() }
        // With a hold outstanding, the microphone is resumed only after a 5 s delay. Without one,
        // it is resumed at once.
        if (held != null) schedule(5_000L) {
            val last = synchronized(hold) { hold.giveBack(held) }
            // The microphone is resumed either way; only the last give-back logs it.
            if (last) {
                if (paused != null) mic?.resume(paused)
                log("RelayImport: the microphone is given back")
            } else if (paused != null) mic?.resume(paused)
        } else if (paused != null) {
            mic?.resume(paused)
        }
    }

    private fun finish(state: ImportState): ImportState {
        publish(state)
        return state
    }

    companion object {
        /** The 1-based number of the file a [PullEvent] is about, kept within
         *  1..[count]. */
        fun number(index: Int, count: Int): Int =
            (if (index < count) index + 1 else index).coerceIn(1, maxOf(1, count))

        /** Classifies a transfer failure from the error that reached us. A
         *  [GlassesPullFailed] anywhere in the cause chain carries its own
         *  failure; otherwise the chain's messages are read. */
        fun failureOf(error: Throwable): ImportFailure {
            // A typed failure anywhere in the chain wins over message matching.
            generateSequence(error) { it.cause }.filterIsInstance<GlassesPullFailed>()
                .firstOrNull()?.let { return it.why.failure }
            val chain = generateSequence(error) { it.cause }
                .joinToString(" | ") { "${it.javaClass.simpleName}: ${it.message}" }.lowercase()
            // The first match wins, and class names are matched too, lowercased. "busy network"
            // gives Busy.
            return when {
                "battery is too low" in chain ->
                    ImportFailure.LowBattery
                "busy" in chain || "another working state" in chain || "3002" in chain ->
                    ImportFailure.Busy
                "wifi" in chain || "hotspot" in chain || "p2p" in chain || "network" in chain ->
                    ImportFailure.WifiJoin
                "disconnect" in chain || "not connected" in chain ->
                    ImportFailure.NotConnected
                else -> ImportFailure.Other
            }
        }

        /** How often the glasses are asked whether they are free. */
        const val FREE_POLL_MS = 500L
        /** How long to wait for the glasses to be free before giving up. */
        const val FREE_WAIT_MS = 15_000L
    }
}
