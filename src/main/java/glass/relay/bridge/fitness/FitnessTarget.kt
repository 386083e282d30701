package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/**
 * One target epoch. [method] is how the target was made: formula, adaptive or set;
 * any other value reads as Unknown.
 */
data class FitnessTarget(
    val id: String,
    val atMs: Long,
    val macros: FitnessMacros,
    val burn: Double,
    val weightKg: Double,
    val method: Method,
    val reason: String,
) {
    /**
     * Unknown takes any method word that read does not match, so unexpected wire values still
     * parse.
     */
    enum class Method { Formula, Adaptive, Set, Unknown }

    /**
     * Energy comes from the macros, so it always agrees with them.
     */
    val kcal: Double get() = macros.kcal

    companion object {
        /**
         * Macros are read from this same object, not a nested one; a missing burn or weightKg
         * reads 0.0.
         */
        fun read(o: JSONObject): FitnessTarget = FitnessTarget(
            id = PeopleJson.str(o, "id"),
            atMs = PeopleJson.dateOpt(o, "at") ?: 0L, // its time is optional
            macros = FitnessMacros.read(o),
            burn = PeopleJson.double(o, "burn", 0.0),
            weightKg = PeopleJson.double(o, "weightKg", 0.0),
            method = when (FJ.word(o, "method")) {
                "formula" -> Method.Formula
                "adaptive" -> Method.Adaptive
                "set" -> Method.Set
                else -> Method.Unknown
            },
            reason = PeopleJson.strOr(o, "reason"),
        )
    }
}
