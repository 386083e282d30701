package glass.relay.bridge.wake

/**
 * A teaching that has not finished yet.
 *
 * State and transitions only. Recording, inference, and the consent prompt
 * are effects the surface runs and reports back.
 *
 * - there are two takes, not one;
 * - a voiceprint is only built when consent allows keeping it;
 * - the two takes must agree with each other.
 */
class WakeEnrolmentFlow(
  val expected: String,
  val phrase: WakeTrainedPhrase,
  val source: EnrolmentSource,
  modelsReady: Boolean,
  val consent: EnrolmentConsent = EnrolmentConsent(true),
  /** Echoed into the voiceprint. */
  val label: String = expected,
  val modelID: String = "3dspeaker-eres2net-en-voxceleb-16k",
) {
  companion object {
    const val TAKES_REQUIRED = 2
    const val MAX_ATTEMPTS = 5
  }

  var attempts = 0
    private set

  /** How many takes in a row have been heard so far. */
  var heardTakes = 0
    private set

  /** Filled by the surface as takes come back heard. */
  private val embeddings = mutableListOf<FloatArray?>()

  /**
   * No take has been heard at construction, so this is take 1; without models the flow waits in
   * Preparing with no progress yet.
   */
  var step: EnrolmentStep =
    if (modelsReady) EnrolmentStep.Ready(heardTakes + 1) else EnrolmentStep.Preparing(null)
    private set

  /**
   * Every refusal and rejection adds an attempt, and nothing here resets the count, so after five
   * the flow stays stuck.
   */
  val isStuck: Boolean get() = attempts >= MAX_ATTEMPTS

  fun notePreparing(progress: WakeModelProgress) {
    // Progress arriving after preparation ended is dropped.
    if (step is EnrolmentStep.Preparing) step = EnrolmentStep.Preparing(progress)
  }

  fun modelsArrived() {
    if (step is EnrolmentStep.Preparing) step = EnrolmentStep.Ready(heardTakes + 1)
  }

  fun beganRecording() {
    // Only a Ready step can start recording; any other step ignores the call.
    val ready = (step as? EnrolmentStep.Ready) ?: return
    step = EnrolmentStep.Recording(ready.take)
  }

  fun beganThinking() {
    if (step is EnrolmentStep.Recording) step = EnrolmentStep.Thinking
  }

  /**
   * The read-back of the hearing that just finished.
   *
   * `heard` is null when the engine was unavailable, which reads as a fault
   * rather than as a miss.
   *
   * `fault` is capture failing. It is checked first because when it happens
   * there is no take to have been heard.
   */
  fun offer(
    fault: EnrolmentFault?,
    heard: Boolean?,
    atMs: Long,
    embedding: FloatArray? = null,
  ) {
    // A report arriving outside recording or thinking, such as a duplicate, is ignored.
    if (step !is EnrolmentStep.Thinking && step !is EnrolmentStep.Recording) return
    val take = heardTakes + 1

    fault?.let {
      // A capture fault keeps earlier heard takes, so retry returns to this same take.
      refuse(EnrolmentRefusal.Audio(it), take)
      return
    }
    heard ?: run {
      forgetTakes()
      // An unavailable engine discards every take and restarts from take 1.
      refuse(EnrolmentRefusal.EngineUnavailable, take = 1)
      return
    }
    // A later take that was not heard after an earlier one was means the
    // takes do not agree, so both are started over.
    if (!heard && heardTakes > 0) {
      forgetTakes()
      refuse(EnrolmentRefusal.NotReproducible, take = 1)
      return
    }
    if (!heard) {
      refuse(EnrolmentRefusal.NotHeard, take)
      return
    }

    heardTakes += 1
    // The embedding may be null. Nulls are dropped when the voiceprint is built, so sampleCount
    // can be lower than the takes heard.
    embeddings += embedding
    // With two takes required, the first heard take leads to Ready(2) and the second to Confirm.
    step = if (heardTakes >= TAKES_REQUIRED) {
      EnrolmentStep.Confirm(
        record = WakeEnrolmentRecord(
          spoken = expected,
          engine = phrase.id,
          source = source,
          atMs = atMs,
        ),
        answersTo = phrase.spoken,
        voiceprint = voiceprint(atMs),
      )
    } else {
      EnrolmentStep.Ready(heardTakes + 1)
    }
  }

  fun accepted() {
    (step as? EnrolmentStep.Confirm)?.let {
      step = EnrolmentStep.Done(it.record, it.voiceprint)
    }
  }

  fun rejected() {
    // Two fresh takes, not one.
    forgetTakes()
    attempts += 1
    step = EnrolmentStep.Ready(take = 1)
  }

  fun retry() {
    val refused = step as? EnrolmentStep.Refused ?: return
    // A refusal that sends back to the first take puts all takes back; one
    // about the second leaves the first standing.
    if (refused.take == 1) forgetTakes()
    step = EnrolmentStep.Ready(refused.take)
  }

  /** Built only when the viewer has agreed to keep it. */
  private fun voiceprint(at: Long): Voiceprint? {
    if (!consent.keepVoiceprint) return null
    val vectors = embeddings.filterNotNull()
    // Without a centroid there is no voiceprint, and Confirm carries null.
    val print = Voiceprint.centroid(vectors) ?: return null
    return Voiceprint.of(
      embedding = print,
      model = modelID,
      label = label,
      atMs = at,
      samples = vectors.size,
    )
  }

  /** Vectors from before a take was thrown away say nothing about what follows. */
  private fun forgetTakes() {
    heardTakes = 0
    embeddings.clear()
  }

  private fun refuse(why: EnrolmentRefusal, take: Int) {
    attempts += 1
    step = EnrolmentStep.Refused(why, take)
  }
}
