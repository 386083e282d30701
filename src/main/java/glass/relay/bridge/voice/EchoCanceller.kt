package glass.relay.bridge.voice

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Echo canceller around an [AecEngine]. It paces the rendered reference against the
 * microphone, hands out either the cancelled or the delay-aligned raw microphone, and
 * judges from measured powers whether the cancellation can be trusted.
 */
class EchoCanceller(
    private val engine: AecEngine,
    val configuration: Configuration = Configuration(),
) {
    /**
     * maxDelayMs also sizes the reference power history and the tail. The default 800 ms gives a
     * 100-frame (1 s) tail.
     */
    data class Configuration(
        val maxDelayMs: Int = 800,
        val highPassFilter: Boolean = true,
        val noiseSuppression: Int = 0,
        val pacing: Pacing.Limits = Pacing.Limits(),
        /** Maximum buffered reference audio, in frames, before old reference audio is dropped. */
        val referenceCapacityFrames: Int = 150,
    ) {
        /** Frames the cancelled output is kept after the reference stops sounding. */
        val tailFrames: Int
            get() = maxDelayMs / 10 + 20
    }

    /**
     * A snapshot of the canceller's state and the engine's own figures.
     * [health] is the health gate's state in words.
     */
    data class Stats(
        val cancelling: Boolean,
        val health: String,
        val outputCancelled: Boolean,
        val measuredErleDb: Double?,
        val leakCorrelation: Double?,
        val engineErlDb: Double,
        val engineErleDb: Double,
        val delayMs: Int?,
        val maxDelayMs: Int,
        val delayFilters: Int,
        val residualEchoLikelihood: Double,
        val queuedReferenceMs: Int,
        val lateReferenceFramesDropped: Int,
        val referenceOverflowFrames: Int,
        val captureFrames: Int,
    ) {
        val line: String get() {
            val m = measuredErleDb?.let { "%.0f".format(Locale.ROOT, it) } ?: "–"
            val d = delayMs?.toString() ?: "–"
            val state = if (cancelling) "open" else "shut"
            return "aec $state erle=${m}dB linear=${"%.0f".format(Locale.ROOT, engineErleDb)}dB " +
                "delay=${d}ms queue=${queuedReferenceMs}ms late=$lateReferenceFramesDropped " +
                "overflow=$referenceOverflowFrames — $health"
        }
    }

    /**
     * Decides from measured powers whether the cancellation can be trusted (the gate
     * is open), and says why not when it is shut.
     */
    class Health {
        data class Observation(
            val inPower: Double,
            val outPower: Double,
            val referencePower: Double,
            /** The engine's estimated echo delay; 0 while it has none. */
            val delayMs: Int,
            val fault: Boolean = false,
            /** The reference power of the current frame; [referencePower] is taken at the echo delay. */
            val referenceNow: Double = referencePower,
        )

        /** Why the gate is shut. */
        enum class Reason(val isEvent: Boolean) {
            /**
             * Non-event reasons describe an ongoing state. Event reasons record what shut the gate
             * and survive window refills.
             */
            NothingHeard(false),
            NoDelay(false),
            Converging(false),
            TooQuiet(false),
            NotAligned(false),
            DelayMoved(true),
            Leaking(true),
            EchoLost(true),
            Fault(true),
            Stale(true),
            Overlap(true),
        }

        /**
         * Powers, not amplitudes. The window sums are energies.
         */
        private class Sample(val inPower: Double, val outPower: Double, val refPower: Double)

        private var leakStreak = 0
        private var overlap = 0
        var reason: Reason = Reason.NothingHeard
            private set
        var alignment: Double? = null
            private set
        var leakCorrelation: Double? = null
            private set
        var delayMs: Int? = null
            private set
        val echoPathGainDb: Double? get() = gainDb.takeIf { isOpen }
        var erleDb: Double? = null
            private set
        var isOpen = false
            private set

        private val window = ArrayDeque<Sample>()
        private var held = 0
        private var delayAge = 0
        private var sinceEcho = 0
        private var movedFrom: Int? = null
        private var gainDb: Double? = null
        private val recent = ArrayDeque<Double>()
        private val floors = DoubleArray(FLOOR_FRAMES)
        private var floorCount = 0
        private var floorIndex = 0
        private val history = LeakHistory()

        /** Consecutive full-window judgements with the input aligned at the delay. */
        private var alignedRun = 0
        /**
         * Starts far from any real lag, so the first leak hit always starts a new streak.
         */
        private var leakLag = -100

        val line: String
            get() {
                val erle = erleDb?.let { "%.0f dB".format(Locale.ROOT, it) } ?: "–"
                val delay = delayMs?.toString() ?: "–"
                if (isOpen) return "open — cancelling $erle, delay $delay ms"
                return when (reason) {
                    Reason.NothingHeard -> "shut — no answer heard yet to measure against"
                    Reason.NoDelay -> "shut — the echo's delay is not found yet"
                    Reason.Converging -> "shut — converging, $erle"
                    Reason.TooQuiet -> "shut — the echo is too close to the room's noise to measure"
                    Reason.NotAligned -> {
                        val r = alignment?.let { "%.2f".format(Locale.ROOT, it) } ?: "–"
                        "shut — the echo is not where the canceller is looking (r=$r at $delay ms)"
                    }
                    Reason.DelayMoved -> "shut — the echo's delay moved (${movedFrom?.toString() ?: "–"} → $delay ms)"
                    Reason.Leaking -> "shut — echo getting through, $erle"
                    Reason.EchoLost -> {
                        val r = leakCorrelation?.let { "%.2f".format(Locale.ROOT, it) } ?: "–"
                        "shut — the output follows the answer (r=$r): the canceller lost the echo"
                    }
                    Reason.Fault -> "shut — the reference fell out of step with the microphone"
                    Reason.Stale -> "shut — no answer for 2 s; measuring again on the next"
                    Reason.Overlap -> "shut — the wearer over the answer too long to judge; measuring again"
                }
            }

        /** Recent reference amplitudes and input/output powers, for correlating one against the other. */
        private class LeakHistory {
            /**
             * levelDb is the output's level over the input's over the last LEAK_FRAMES frames. −10
             * dB means the output is only 10 dB under the input.
             */
            class Leak(val correlation: Double, val lag: Int, val levelDb: Double)

            /**
             * Amplitudes (sqrt of power). [input] and [output] hold powers and share the index
             * [small].
             */
            private val reference = DoubleArray(200) // root powers, 2 s
            private var index = 0
            private var filled = 0
            private val input = DoubleArray(100)
            private val output = DoubleArray(100)
            private var small = 0

            fun record(o: Observation) {
                reference[index] = kotlin.math.sqrt(o.referenceNow)
                index = (index + 1) % reference.size
                input[small] = o.inPower
                output[small] = o.outPower
                small = (small + 1) % output.size
                filled++
            }

            /**
             * How well the last [LEAK_FRAMES] frames of output follow the reference at
             * the best lag, and the output's level against the input's over them; null
             * while the history is short or the output is flat.
             */
            fun leak(): Leak? {
                // The deepest reference read is LEAK_FRAMES - 1 + LEAK_LAGS - 1 = 148 frames back,
                // which stays inside the 200-slot ring.
                if (filled < LEAK_LAGS + LEAK_FRAMES) return null
                val w = input.size
                var powerIn = 0.0
                var powerOut = 0.0
                for (i in 0 until LEAK_FRAMES) {
                    val slot = (small - LEAK_FRAMES + i + w) % w
                    powerIn += input[slot]
                    powerOut += output[slot]
                }
                val out = bestMatch(output, LEAK_FRAMES, 0, LEAK_LAGS) ?: return null
                val levelDb = db(powerOut) - db(powerIn)
                return Leak(out.first, out.second, levelDb)
            }

            /** The best correlation of the input against the reference at lags near [nearLag]. */
            fun inputMatch(nearLag: Int): Double? {
                val lo = max(0, nearLag - 2)
                val hi = min(LEAK_LAGS, nearLag + 3)
                // Needs ALIGNMENT_FRAMES + hi recorded frames. The deepest read is 99 + 99 = 198
                // frames back, which is still inside the ring.
                if (lo >= hi || filled < ALIGNMENT_FRAMES + hi) return null
                return bestMatch(input, ALIGNMENT_FRAMES, lo, hi)?.first
            }

            /** zero-mean `windowFrames` of `a` against every lag in [`lo`, `hi`) of the reference: (best correlation, its lag). */
            private fun bestMatch(a: DoubleArray, windowFrames: Int, lo: Int, hi: Int): Pair<Double, Int>? {
                val w = a.size
                val ref = reference.size
                fun amp(back: Int): Double =
                    kotlin.math.sqrt(a[(small - 1 - back + w * 2) % w])

                fun refAmp(back: Int): Double =
                    reference[(index - 1 - back + ref * 2) % ref]

                // Correlate amplitudes, not powers.
                val ai = DoubleArray(windowFrames) { amp(windowFrames - 1 - it) }
                var meanA = 0.0
                for (v in ai) meanA += v
                meanA /= windowFrames
                var powerA = 0.0
                for (i in ai.indices) {
                    ai[i] -= meanA
                    powerA += ai[i] * ai[i]
                }
                if (powerA <= 0) return null
                val scratch = DoubleArray(windowFrames)
                var bestR = 0.0
                var bestLag = lo
                for (lag in lo until hi) {
                    var mean = 0.0
                    for (i in 0 until windowFrames) {
                        scratch[i] = refAmp(windowFrames - 1 - i + lag)
                        mean += scratch[i]
                    }
                    mean /= windowFrames
                    var dot = 0.0
                    var powerB = 0.0
                    for (i in 0 until windowFrames) {
                        scratch[i] -= mean
                        dot += ai[i] * scratch[i]
                        powerB += scratch[i] * scratch[i]
                    }
                    if (powerB <= 0) continue
                    val correlation = dot / sqrt(powerA * powerB)
                    if (correlation > bestR) {
                        bestR = correlation
                        bestLag = lag
                    }
                }
                return bestR to bestLag
            }
        }

        /**
         * The floor and the history are fed before any early return, so they keep running through
         * faults and silence.
         */
        fun observe(o: Observation) {
            val sounding = o.referencePower >= SOUNDING_POWER
            trackFloor(o.inPower)
            history.record(o)
            if (o.fault) return shut(Reason.Fault)
            val previous = delayMs
            when {
                o.delayMs <= 0 -> {
                    if (previous != null || isOpen) shut(Reason.NoDelay)
                    delayMs = null
                    delayAge = 0
                }
                previous != null && abs(o.delayMs - previous) > DELAY_TOLERANCE_MS -> {
                    movedFrom = previous
                    delayMs = o.delayMs
                    delayAge = 0
                    shut(Reason.DelayMoved)
                }
                else -> {
                    // The stored delay stays the first one seen. A slow drift accumulates until it
                    // is more than 8 ms from that value, and then it counts as a move.
                    if (previous == null) delayMs = o.delayMs
                    delayAge++
                }
            }
            if (!sounding) {
                // After more than FLOOR_FRAMES frames (2 s) without reference, everything gathered
                // is dropped. shut() resets sinceEcho and empties the window, so this fires once
                // per silence.
                if (++sinceEcho > FLOOR_FRAMES && (isOpen || window.isNotEmpty())) shut(Reason.Stale)
                return
            }
            sinceEcho = 0
            val erleNow = db(o.inPower) - db(o.outPower)
            val deltaNow = db(o.inPower) - db(o.referencePower)
            val path = gainDb
            if (isOpen && path != null) {
                // The input is louder than the echo alone can explain: the wearer is over the answer. Let the leak check judge.
                if (deltaNow > path + NEAR_END_MARGIN_DB) {
                    // MAX_OVERLAP_FRAMES is 1.5 s. The leak check runs on overlapping frames 1, 6,
                    // 11, … LEAK_LOOKS consecutive hits at lags within 2 of each other are needed,
                    // so EchoLost comes at the 11th overlapping frame at the earliest.
                    if (++overlap > MAX_OVERLAP_FRAMES) return shut(Reason.Overlap)
                    // Check for a leak every fifth overlapping frame.
                    if (overlap % 5 != 1) return
                    val leak = history.leak() ?: return
                    leakCorrelation = leak.correlation
                    // The output follows the reference loudly enough: it counts only
                    // once it holds at about the same lag several looks in a row.
                    if (leak.correlation >= LEAK_CORRELATION_THRESHOLD &&
                        leak.levelDb >= LEAK_LEVEL_DB
                    ) {
                        leakStreak = if (kotlin.math.abs(leak.lag - leakLag) <= 2) leakStreak + 1 else 1
                        leakLag = leak.lag
                        if (leakStreak >= LEAK_LOOKS) {
                            erleDb = -leak.levelDb
                            return shut(Reason.EchoLost)
                        }
                    } else leakStreak = 0
                    return
                }
                overlap = 0
                leakStreak = 0
                // One-pole smoothing with a time constant of about 50 frames (0.5 s). Overlapping
                // frames never reach this line, so the wearer's voice does not pull the gain up.
                gainDb = path + (deltaNow - path) * 0.02

                // Only frames well above the noise floor count towards the live ERLE.
                if (o.inPower >= floor * 10.0.pow(1.5)) {
                    recent.addLast(erleNow)
                    while (recent.size > CLOSE_FRAMES) recent.removeFirst()
                    // Judges from 15 frames on. With 30 frames, the median is element 15 of the
                    // sorted list.
                    if (recent.size >= CLOSE_FRAMES / 2 && median(recent) < CLOSE_ERLE_DB) {
                        erleDb = median(recent)
                        return shut(Reason.Leaking)
                    }
                }
            }
            window.addLast(Sample(o.inPower, o.outPower, o.referencePower))
            while (window.size > WINDOW_FRAMES) window.removeFirst()
            if (window.size < WINDOW_FRAMES) {
                // An event reason stays in place while the window refills, so the cause of the
                // last shut stays visible.
                if (!isOpen && !reason.isEvent) {
                    reason = if (delayMs == null) Reason.NoDelay else Reason.Converging
                }
                return
            }
            val inE = window.sumOf { it.inPower }
            val outE = window.sumOf { it.outPower }
            val erle = 10 * kotlin.math.log10((inE + 1e-9) / (outE + 1e-9))
            erleDb = erle
            if (isOpen) return

            // 10^2 means a mean input 20 dB above the floor. held counts only sounding full-window
            // frames, so opening needs at least WINDOW_FRAMES + SUSTAIN_FRAMES - 1 = 99 sounding
            // frames after a shut.
            val evident = inE / window.size >= floor * 10.0.pow(2.0) && erle >= OPEN_ERLE_DB
            held = if (evident) held + 1 else 0
            val at = delayMs
            val stable = at != null && delayAge >= DELAY_STABLE_FRAMES
            // Rounds the delay to frames differently from referenceAtEcho. For example, 123 ms
            // gives lag 13, and inputMatch searches lags 11..15.
            val match = at?.let { history.inputMatch((it + 8) / 10) }
            if (match != null) {
                alignment = match
                alignedRun = if (match >= ALIGNMENT_CORRELATION) alignedRun + 1 else 0
            } else alignedRun = 0
            val aligned = alignedRun >= ALIGNED_FRAMES
            if (evident && stable && held >= SUSTAIN_FRAMES && aligned) {
                isOpen = true
                overlap = 0
                recent.clear()
                // The starting echo path gain is the median of the 50 input-over-reference deltas,
                // at index 25.
                val deltas = window.map { db(it.inPower) - db(it.refPower) }.sorted()
                gainDb = deltas[deltas.size / 2]
            } else if (reason == Reason.DelayMoved && delayAge < DELAY_STABLE_FRAMES) {
                // A moved delay stays the reason until the new one has held still.
            } else reason = when {
                at == null -> Reason.NoDelay
                !(inE / window.size >= floor * 10.0.pow(2.0)) -> Reason.TooQuiet
                // NotAligned is reported only when alignment is the last thing keeping the gate
                // shut.
                evident && stable && held >= SUSTAIN_FRAMES && !aligned -> Reason.NotAligned
                else -> Reason.Converging
            }
        }

        /**
         * The last erleDb, delayMs, alignment, leakCorrelation and movedFrom are kept for the
         * status line. gainDb becomes null, so echoPathGainDb is null while shut.
         */
        private fun shut(why: Reason) {
            isOpen = false
            reason = why
            window.clear()
            recent.clear()
            held = 0
            overlap = 0
            gainDb = null
            sinceEcho = 0
            leakStreak = 0
            alignedRun = 0
        }

        private fun trackFloor(inPower: Double) {
            if (floorCount < FLOOR_FRAMES) floors[floorCount++] = inPower
            else {
                floors[floorIndex] = inPower
                floorIndex = (floorIndex + 1) % FLOOR_FRAMES
            }
        }

        private val floor: Double
            get() {
                if (floorCount == 0) return 1.0
                var calmest = Double.MAX_VALUE
                for (i in 0 until floorCount) calmest = min(calmest, floors[i])
                // Doubling the calmest frame of the last 2 s keeps the floor above it. The +1
                // keeps it positive on digital silence. For example, a calmest power of 50 gives a
                // floor of 101, and the gate then needs a mean input of at least 10,100.
                return calmest * 2 + 1
            }

        companion object {
            const val OPEN_ERLE_DB = 20.0
            const val SUSTAIN_FRAMES = 50
            const val WINDOW_FRAMES = 50
            const val CLOSE_FRAMES = 30
            const val FRAME_EVIDENCE_DB = 15.0
            const val EVIDENCE_DB = 20.0
            const val DELAY_TOLERANCE_MS = 8
            const val DELAY_STABLE_FRAMES = 100
            const val NEAR_END_MARGIN_DB = 6.0
            const val MAX_OVERLAP_FRAMES = 150
            const val CLOSE_ERLE_DB = 12.0
            const val ALIGNED_FRAMES = 30
            const val ALIGNMENT_CORRELATION = 0.75
            const val ALIGNMENT_FRAMES = 100
            const val FLOOR_FRAMES = 200
            const val STALE_FRAMES = 200
            const val LEAK_CORRELATION_THRESHOLD = 0.7
            const val LEAK_FRAMES = 50
            const val LEAK_LAGS = 100
            const val LEAK_LEVEL_DB = -10.0
            const val LEAK_LOOKS = 3

            /**
             * dB from power. The +1 keeps digital silence off `log10(0)` (−∞), which
             * would spread through every average it touched.
             */
            fun db(power: Double): Double = 10 * kotlin.math.log10(power + 1)

            /**
             * Even sizes take the upper middle element. An empty collection gives 0.0.
             */
            fun median(values: Collection<Double>): Double =
                values.sorted().getOrElse(values.size / 2) { 0.0 }
        }
    }

    private val queueLock = Any()
    private var reference = PcmQueue()
    private var referenceIndex = 0
    private var overflowPending = 0
    private var overflowTotal = 0
    private var lateDropped = 0
    private val lock = Any()
    private var pacing = Pacing(configuration.pacing)
    private var health = Health()
    private var input = PcmQueue()
    private var output = PcmQueue()
    private val delayLine = ShortArray(ENGINE_LATENCY_SAMPLES)
    private var delayIndex = 0
    private var measureFilter = HighPass()
    /**
     * One slot per 10 ms frame, reaching 16 frames past the longest delay: 800 ms gives 96 slots.
     * The scan in referenceAtEcho stays within n - 1.
     */
    private val referencePowers = DoubleArray(configuration.maxDelayMs / 10 + 16)
    private var framesSinceSounding = Int.MAX_VALUE / 2
    private var cancelledOutput = false
    private var lastOutPower = 0.0
    private var lastFloorPower: Double? = null
    private var heldFloor: Pair<Double, Double>? = null
    private var framesSinceOpen = 0
    private var engineStats = AecEngineStats()
    private var captureFrames = 0

    private val refFrame = ShortArray(FRAME_SAMPLES)
    private val micFrame = ShortArray(FRAME_SAMPLES)
    private val cleanFrame = ShortArray(FRAME_SAMPLES)
    private val rawFrame = ShortArray(FRAME_SAMPLES)

    init {
        // Prime the output with one frame of silence.
        output.appendZeros(FRAME_SAMPLES)
        engineStats = engine.stats()
    }

    /** Queue 16 kHz mono PCM16 that is being played out, as the echo reference. */
    fun render(samples: ShortArray) {
        if (samples.isEmpty()) return
        synchronized(queueLock) {
            reference.append(samples)
            val maximum = configuration.referenceCapacityFrames * FRAME_SAMPLES
            if (reference.count > maximum) {
                // Drops whole frames, rounding up. With the default 150-frame capacity (24,000
                // samples), 24,100 queued samples drop 160. The dropped frames surface as a fault
                // on the next processed frame.
                val drop = ((reference.count - maximum) + FRAME_SAMPLES - 1) / FRAME_SAMPLES * FRAME_SAMPLES
                reference.drop(drop)
                overflowPending += drop / FRAME_SAMPLES
                overflowTotal += drop / FRAME_SAMPLES
            }
        }
    }

    /** As [render], from 16-bit little-endian PCM bytes. */
    fun render(pcm: ByteArray) = render(samples(pcm))

    /**
     * Feed fresh microphone PCM and return the output signal for the same span.
     *
     * Known rendered reference is paired with the corresponding capture. A short
     * startup alignment delay keeps the final **output** causal.
     */
    fun capture(samples: ShortArray): ShortArray = captureMeasured(samples).first

    /** Clean the microphone and measure the echo residual of the output. */
    fun captureMeasured(samples: ShortArray): Pair<ShortArray, EchoResidual?> =
        synchronized(lock) {
            input.append(samples)
            var outEnergy = 0.0
            var frames = 0
            var clearEnergy = 0.0
            var framesClear = 0
            while (input.count >= FRAME_SAMPLES) {
                input.pop(micFrame)
                processFrame()
                frames++
                outEnergy += lastOutPower
                lastFloorPower?.let {
                    clearEnergy += it
                    framesClear++
                }
            }
            // The primed frame makes the output hold 160 - r + samples.size samples here, where r
            // < 160 is the leftover input. So a full span is always available.
            val out = output.popArray(samples.size)
            if (frames == 0) out to null
            else out to EchoResidual(
                (sqrt(outEnergy / frames) / 32768.0).toFloat(),
                if (framesClear == frames) (sqrt(clearEnergy / frames) / 32768.0).toFloat() else null,
            )
        }

    /** Clean a microphone PCM16 LE packet and return [bytes] for a single span. */
    fun captureMeasured(pcm: ByteArray): Pair<ByteArray, EchoResidual?> {
        val (out, residual) = captureMeasured(samples(pcm))
        return bytes(out) to residual
    }

    fun reset() = synchronized(lock) {
        engine.reset()
        // queueLock is only ever taken alone or inside lock. Keeping that order avoids a
        // lock-order deadlock with render.
        synchronized(queueLock) {
            reference = PcmQueue()
            overflowPending = 0
        }
        pacing = Pacing(configuration.pacing)
        health = Health()
        input = PcmQueue()
        output = PcmQueue()
        output.appendZeros(FRAME_SAMPLES)
        delayLine.fill(0)
        delayIndex = 0
        measureFilter = HighPass()
        referencePowers.fill(0.0)
        framesSinceSounding = Int.MAX_VALUE / 2
        cancelledOutput = false
        lastOutPower = 0.0
        lastFloorPower = null
        heldFloor = null
        framesSinceOpen = 0
        engineStats = engine.stats()
    }

    fun setDelayHint(ms: Int?) = synchronized(lock) { engine.setDelayHint(ms) }

    fun release() = synchronized(lock) { engine.release() }

    /** Whether the health gate is open, i.e. the cancellation is trusted. */
    fun isCancelling(): Boolean = synchronized(lock) { health.isOpen }

    val stats: Stats get() = synchronized(lock) {
        val queued = synchronized(queueLock) { reference.count to overflowTotal }
        val engine = engineStats
        Stats(
            cancelling = health.isOpen, health = health.line, outputCancelled = cancelledOutput,
            measuredErleDb = health.erleDb, leakCorrelation = health.leakCorrelation,
            engineErlDb = engine.erlDb, engineErleDb = engine.erleDb,
            delayMs = engine.delayMs.takeIf { it > 0 }, maxDelayMs = engine.maxDelayMs,
            delayFilters = engine.delayFilters,
            residualEchoLikelihood = engine.residualEchoLikelihood,
            queuedReferenceMs = queued.first * 1_000 / SAMPLE_RATE,
            lateReferenceFramesDropped = lateDropped, referenceOverflowFrames = queued.second,
            captureFrames = captureFrames,
        )
    }

    private fun processFrame() {
        var fault = false
        // Pace under the queue lock: the renderer appends under it mid-frame.
        val step = synchronized(queueLock) {
            val step = pacing.next(reference.count / FRAME_SAMPLES)
            // Stale frames are dropped without a fault. Late drops and overflow are faults and
            // shut the health gate.
            if (step.dropStale > 0) reference.drop(step.dropStale * FRAME_SAMPLES)
            if (step.dropLate > 0) {
                reference.drop(step.dropLate * FRAME_SAMPLES)
                lateDropped += step.dropLate
                fault = true
            }
            if (step.feedReference) reference.pop(refFrame)
            if (overflowPending > 0) {
                overflowPending = 0
                fault = true
            }
            step
        }
        // The engine gets a render every frame; silence when the queue has none.
        if (!step.feedReference) refFrame.fill(0)
        engine.render(refFrame)
        val refPower = meanSquare(refFrame)
        referencePowers[referenceIndex] = refPower
        referenceIndex = (referenceIndex + 1) % referencePowers.size
        framesSinceSounding =
            if (refPower >= SOUNDING_POWER) 0 else min(framesSinceSounding + 1, Int.MAX_VALUE / 2)

        micFrame.copyInto(cleanFrame)
        engine.capture(cleanFrame)
        // Delay the raw microphone by the engine's latency so both outputs line up.
        for (i in 0 until FRAME_SAMPLES) {
            // rawFrame[i] is the microphone sample from ENGINE_LATENCY_SAMPLES (128) samples
            // earlier.
            rawFrame[i] = delayLine[delayIndex]
            delayLine[delayIndex] = micFrame[i]
            delayIndex = (delayIndex + 1) % delayLine.size
        }
        captureFrames++

        engineStats = engine.stats()

        // While the reference sounds or its tail may still ring, hand out the
        // cancelled audio; otherwise the untouched microphone. A switch between the
        // two crossfades across one frame.
        val cancelling = framesSinceSounding <= configuration.tailFrames
        if (cancelling == cancelledOutput) {
            output.append(if (cancelling) cleanFrame else rawFrame)
        } else {
            val blended = ShortArray(FRAME_SAMPLES)
            for (i in 0 until FRAME_SAMPLES) {
                // The fade runs from 1/160 to 1, so the last sample of the frame is entirely the
                // new signal.
                val fade = (i + 1).toFloat() / FRAME_SAMPLES
                val was = (if (cancelledOutput) cleanFrame[i] else rawFrame[i]).toFloat()
                val now = (if (cancelling) cleanFrame[i] else rawFrame[i]).toFloat()
                blended[i] = clampShort((was + (now - was) * fade).roundToInt())
            }
            output.append(blended)
            cancelledOutput = cancelling
        }

        // Both powers come from signals aligned by the delay line, so their dB difference is the
        // measured ERLE.
        val inPower = if (configuration.highPassFilter) measureFilter.meanSquare(rawFrame) else meanSquare(rawFrame)
        val outPower = meanSquare(cleanFrame)
        val referenceAtEcho = referenceAtEcho(engineStats.delayMs)
        health.observe(Health.Observation(inPower, outPower, referenceAtEcho, engineStats.delayMs, fault, refPower))
        lastOutPower = outPower
        // The expected residual echo power: the reference at the echo delay scaled by
        // the echo path gain and the measured ERLE. After the gate shuts on a lost
        // echo or an overlap, the last values are held for up to FLOOR_HOLD_FRAMES.
        val erleNow = health.erleDb
        val gain = health.echoPathGainDb
        val held = heldFloor
        if (gain != null && erleNow != null) {
            heldFloor = gain to erleNow
            framesSinceOpen = 0
            // For example, a reference of 1e6 with a gain of −10 dB and an ERLE of 25 dB gives 1e6
            // × 10^−3.5 ≈ 316.
            lastFloorPower = referenceAtEcho * 10.0.pow((gain - erleNow) / 10)
        } else if (held != null && framesSinceOpen < FLOOR_HOLD_FRAMES &&
            (health.reason == Health.Reason.EchoLost || health.reason == Health.Reason.Overlap)
        ) {
            framesSinceOpen++
            lastFloorPower = referenceAtEcho * 10.0.pow((held.first - held.second) / 10)
        } else {
            heldFloor = null
            lastFloorPower = null
        }
    }

    /**
     * The loudest reference frame power around the delay the engine claims; the
     * loudest in the whole history when it claims none.
     */
    private fun referenceAtEcho(delayMs: Int): Double {
        val n = referencePowers.size
        val newest = (referenceIndex - 1 + n) % n
        if (delayMs <= 0) {
            var best = 0.0
            for (power in referencePowers) best = max(best, power)
            return best
        }
        val oldestNeeded = (delayMs + 5) / 10
        var best = 0.0
        for (back in max(0, oldestNeeded - 1)..min(n - 1, oldestNeeded + 5)) {
            best = max(best, referencePowers[(newest - back + n) % n])
        }
        return best
    }

    class Pacing(val limits: Limits = Limits()) {
        /** The limits handed to [Pacing]. */
        class Limits(preroll: Int = 3, maxLate: Int = 20) {
            /**
             * Both limits are at least 1.
             */
            val preroll = max(1, preroll)
            val maxLate = max(1, maxLate)

            /**
             * Limits is a plain class. Value equality keeps Configuration's data-class equality
             * working for pacing.
             */
            override fun equals(other: Any?): Boolean =
                other is Limits && other.preroll == preroll && other.maxLate == maxLate

            override fun hashCode(): Int = preroll * 31 + maxLate
        }

        /** What one capture frame does with the queued reference. */
        data class Step(
            var dropLate: Int = 0,
            var dropStale: Int = 0,
            var feedReference: Boolean = false,
        )

        var streaming = false
            private set
        var owed = 0
            private set
        private var waited = 0

        /**
         * Streaming starts only once preroll frames are queued. After that, each capture without a
         * reference adds one to owed. Later captures drop that many frames first, so the reference
         * stays in step with the microphone. For example, owed 2 with 5 queued drops 2 and feeds
         * from the other 3. More than maxLate owed frames in a row falls back to pre-roll.
         */
        fun next(queued: Int): Step {
            val step = Step()
            if (!streaming) {
                if (queued < limits.preroll) {
                    // Counts only frames with a partial pre-roll. An empty queue restarts the
                    // count.
                    waited = if (queued > 0) waited + 1 else 0
                    // A stream that never fills the pre-roll is dropped as stale.
                    if (waited > limits.maxLate) {
                        step.dropStale = queued
                        waited = 0
                    }
                    return step
                }
                streaming = true
                owed = 0
                waited = 0
            }
            // Drop the frames owed for captures that ran without a reference
            // before feeding this one.
            var remaining = queued
            if (owed > 0 && remaining > 0) {
                step.dropLate = min(owed, remaining)
                owed -= step.dropLate
                remaining -= step.dropLate
            }
            if (remaining > 0) {
                step.feedReference = true
                return step
            }
            if (++owed > limits.maxLate) {
                streaming = false
                owed = 0
            }
            return step
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_SAMPLES = 160 // 10 ms
        /** The engine's processing latency; the raw microphone is delayed by this much. */
        const val ENGINE_LATENCY_SAMPLES = 128
        /** Total latency from microphone to output: the engine's latency plus one primed frame. */
        const val LATENCY_SAMPLES = ENGINE_LATENCY_SAMPLES + FRAME_SAMPLES
        /** How many frames the floor estimate is held after the gate shuts on a lost echo or an overlap. */
        const val FLOOR_HOLD_FRAMES = 100

        /**
         * A mean square of 10,000 is an RMS of 100, about −50 dBFS.
         */
        const val SOUNDING_POWER = 10_000.0

        fun create(configuration: Configuration = Configuration()): EchoCanceller? =
            RelayAec.create(configuration)?.let { EchoCanceller(it, configuration) }

        fun meanSquare(frame: ShortArray): Double {
            var total = 0.0
            for (sample in frame) total += sample.toDouble() * sample
            // Coercing to 1 makes an empty frame give 0.0 rather than NaN.
            return total / frame.size.coerceAtLeast(1)
        }

        /**
         * Little-endian. A trailing odd byte is ignored. The high byte keeps its sign through
         * toInt().
         */
        fun samples(pcm: ByteArray): ShortArray =
            ShortArray(pcm.size / 2) { index ->
                ((pcm[index * 2].toInt() and 0xFF) or (pcm[index * 2 + 1].toInt() shl 8)).toShort()
            }

        /**
         * Low byte first, then high byte.
         */
        fun bytes(samples: ShortArray): ByteArray =
            ByteArray(samples.size * 2) { index ->
                val sample = samples[index / 2].toInt()
                (if (index % 2 == 0) sample.toByte() else (sample shr 8).toByte())
            }

        internal fun clampShort(value: Int): Short =
            value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
}
