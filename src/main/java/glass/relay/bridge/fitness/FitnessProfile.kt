package glass.relay.bridge.fitness

import org.json.JSONObject

/**
 * What the nutrition target is computed from. Every field is nullable: a profile
 * with nothing in it is still valid.
 */
data class FitnessProfile(
  val sex: String? = null,
  val birthYear: Int? = null,
  val heightCm: Double? = null,
  val activity: String? = null,
  val goalKg: Double? = null,
  val paceKgWeek: Double? = null,
  val trainDays: Int? = null,
  val equipment: String? = null,
  val level: String? = null,
  val units: FitnessUnits? = null
) {
  /**
   * Each field is read separately, so a bad field does not stop the rest from parsing.
   * FitnessUnits.of runs only when a units word is present; otherwise units stays null.
   */
  companion object {
    /** Lenient parse: every field is read on its own. */
    fun read(o: JSONObject): FitnessProfile = FitnessProfile(
      sex = FJ.word(o, "sex"),
      birthYear = FJ.intOpt(o, "birthYear"),
      heightCm = FJ.doubleOpt(o, "heightCm"),
      activity = FJ.word(o, "activity"),
      goalKg = FJ.doubleOpt(o, "goalKg"),
      paceKgWeek = FJ.doubleOpt(o, "paceKgWeek"),
      trainDays = FJ.intOpt(o, "trainDays"),
      equipment = FJ.word(o, "equipment"),
      level = FJ.word(o, "level"),
      units = FJ.word(o, "units")?.let { FitnessUnits.of(it) }
    )
  }
}
