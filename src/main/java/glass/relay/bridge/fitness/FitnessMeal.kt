package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject
import java.util.Locale

/** One logged meal, parsed out of a JSON row. */
data class FitnessMeal(
  val id: String,
  val atMs: Long,
  val day: String,
  val name: String,
  val macros: FitnessMacros,
  val items: List<FitnessItem>,
  val source: Source,
  val confidence: Confidence?,
  val model: String?,
  val photo: String?,
  val note: String?,
  val health: Int?,
  val healthWhy: String?,
  val found: Boolean
) {
  /** Where a meal came from. */
  enum class Source {
    Photo,
    Said,
    Typed,
    Unknown
  }

  /** A meal's confidence in its numbers. */
  enum class Confidence {
    High,
    Medium,
    Low
  }

  val kcal: Double get() = macros.kcal

  /** Photo and said meals are estimates. */
  val isEstimate: Boolean get() = source == Source.Photo || source == Source.Said

  /**
   * The headline number, already wearing its uncertainty: `≈ 580 kcal` for an
   * estimate, `580 kcal` otherwise.
   */
  fun kcalLine(locale: Locale = Locale.getDefault()): String {
    // Only Photo and Said meals get the `≈` prefix; Typed and Unknown show the plain number.
    val n = FitnessFormat.whole(kcal, locale)
    return if (isEstimate) "≈ $n kcal" else "$n kcal"
  }

  /** `health/10`, or null when there is no health score. */
  val healthLine: String? get() = health?.let { "$it/10" }

  companion object {
    /**
     * A source word other than the three known ones, or none at all, reads as Unknown, and such a
     * meal is not shown as an estimate. An unknown confidence word reads as null rather than as a
     * level.
     */
    fun read(o: JSONObject): FitnessMeal {
      // A health score outside 1..10 reads as absent; its reason only stands beside a score.
      val health = FJ.intOpt(o, "health")?.takeIf { it in 1..10 }
      // Read raw here and kept below only when a valid health score exists and the text is
      // non-empty, so a reason never shows without a score.
      val healthWhy = PeopleJson.strOpt(o, "healthWhy")
      return FitnessMeal(
        id = PeopleJson.str(o, "id"),
        atMs = PeopleJson.date(o, "at"),
        day = PeopleJson.strOr(o, "day"),
        name = PeopleJson.str(o, "name"),
        macros = FitnessMacros.read(o),
        items = PeopleJson.list(o, "items") { FitnessItem.read(PeopleJson.obj(it)) },
        source = when (FJ.word(o, "source")) {
          "photo" -> Source.Photo
          "said" -> Source.Said
          "typed" -> Source.Typed
          else -> Source.Unknown
        },
        confidence = when (FJ.word(o, "confidence")) {
          "high" -> Confidence.High
          "medium" -> Confidence.Medium
          "low" -> Confidence.Low
          else -> null
        },
        model = PeopleJson.strOpt(o, "model"),
        photo = PeopleJson.strOpt(o, "photo"),
        note = PeopleJson.strOpt(o, "note"),
        health = health,
        healthWhy = healthWhy?.takeIf { health != null && it.isNotEmpty() },
        found = PeopleJson.bool(o, "found", false)
      )
    }
  }
}
