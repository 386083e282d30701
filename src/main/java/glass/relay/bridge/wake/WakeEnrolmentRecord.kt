/*
 * Holds one finished teaching (the name spoken, the trained phrase's id, the capture source and
 * the time) and turns it into one tab-joined line and back.
 */
package glass.relay.bridge.wake

data class WakeEnrolmentRecord(
  /** The name as it was spoken. */
  val spoken: String,

  /** [WakeTrainedPhrase.id]. */
  val engine: String,

  val source: EnrolmentSource,
  val atMs: Long,
) {
  /** Fields are tab-joined. */
  fun encode(): String =
    listOf(spoken, engine, source.raw, atMs.toString()).joinToString("\t")

  companion object {
    fun decode(raw: String?): WakeEnrolmentRecord? {
      raw ?: return null
      val fields = raw.split("\t")
      // Decoding yields null for null input, any field count but four, a name AgentName.normalized
      // rejects, an unknown source or a non-numeric time.
      if (fields.size != 4) return null
      return WakeEnrolmentRecord(
        spoken = AgentName.normalized(fields[0]) ?: return null,
        engine = fields[1],
        source = EnrolmentSource.fromRaw(fields[2]) ?: return null,
        atMs = fields[3].toLongOrNull() ?: return null,
      )
    }
  }
}
