package glass.relay.bridge.voice

/**
 * Tracks recent double-talk over a sliding window and fires at most once
 * while armed.
 */
class BargeInDetector(
	val policy: BargeIn = BargeIn.STANDARD,
) {
	companion object {
		/** Detection applies only when both [answerAudible] and [interruptionCancelled] hold. */
		fun arms(answerAudible: Boolean, interruptionCancelled: Boolean): Boolean =
			answerAudible && interruptionCancelled
	}

	private val recent = ArrayDeque<Heard>()
	private val residue = ArrayDeque<Float>()
	private var residueMs = 0
	private var fired = false

	/**
	 * Record one analyzed frame, returning whether the caller should interrupt.
	 *
	 * Resets itself whenever the conditions stop being armed, so callers can pass
	 * the current state every frame instead of branching on it.
	 */
	fun heard(
		observation: BargeInObservation,
		answerAudible: Boolean,
		interruptionCancelled: Boolean,
	): Boolean {
		if (!arms(answerAudible, interruptionCancelled)) {
			reset()
			return false
		}
		// After firing, the detector stays quiet until disarmed, which clears state through reset.
		if (fired) return false

		// Without a supplied echo floor, fall back to one learned from residue
		// and keep learning from this frame.
		val floorIsEstimated = observation.echoFloor == null
		// The estimate is read before this frame is learned, so a residual never raises its own
		// threshold.
		val floor = observation.echoFloor ?: estimatedFloor()
		val doubleTalk = policy.isDoubleTalk(observation.residual, floor, floorIsEstimated)
		if (floorIsEstimated) learn(observation.residual, observation.durationMs)

		recent.addLast(Heard(observation.atMs, observation.durationMs, doubleTalk))
		// Frames are pruned after adding; the current frame has age 0 and always stays.
		recent.removeAll { observation.atMs - it.atMs >= policy.windowMs }
		// Votes sum milliseconds, not frames: four 20 ms double-talk frames reach the default 80
		// ms.
		val votes = recent.sumOf { if (it.doubleTalk) it.durationMs else 0 }
		if (observation.speech && votes >= policy.doubleTalkMs) {
			fired = true
			return true
		}
		return false
	}

	fun reset() {
		recent.clear()
		residue.clear()
		residueMs = 0
		fired = false
	}

	private fun estimatedFloor(): Float? {
		// residueMs keeps growing while old residuals are evicted, so once reached, the learned
		// floor stays available until reset.
		if (residueMs < policy.floorLearnMs || residue.isEmpty()) return null
		val sorted = residue.sorted()
		// Ninetieth percentile: 100 entries pick index 90, and 10 entries pick index 9.
		return sorted[minOf(sorted.lastIndex, sorted.size * 9 / 10)]
	}

	private fun learn(residual: Float, durationMs: Int) {
		residue.addLast(residual)
		residueMs += durationMs
		while (residue.size > 100) residue.removeFirst()
	}

	private data class Heard(val atMs: Long, val durationMs: Int, val doubleTalk: Boolean)
}
