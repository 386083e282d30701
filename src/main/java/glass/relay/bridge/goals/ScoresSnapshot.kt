/*
 * Models one day's scores snapshot and converts it between JSON shapes. Pushed loop state goes
 * through update, which strictly validates it with fromScores and returns Keep, Clear or Set.
 * Snapshots kept on disk are written with encode and read back with decode, which only requires
 * the date. Fields that are absent stay at their defaults: null calibrating or bottleneck,
 * needsGoal false, and Figure.NONE for scores without a grade.
 */
package glass.relay.bridge.goals

import org.json.JSONObject

data class ScoresSnapshot(
    val date: String,
    val calibrating: Calibrating? = null,
    val needsGoal: Boolean = false,
    val bottleneck: Bottleneck? = null,
    val progress: Figure = Figure.NONE,
    val energy: Figure = Figure.NONE,
) {
    data class Calibrating(val day: Int, val of: Int)
    data class Bottleneck(val title: String, val goal: String, val move: String)
    /**
     * A null value means the figure is ungraded, and withheld holds any accompanying text. NONE is
     * an ungraded figure with an empty withheld string.
     */
    data class Figure(val value: Int?, val withheld: String = "") { companion object { val NONE = Figure(null) } }

    /**
     * Null calibrating or bottleneck objects are left out of the JSON entirely. A figure with a
     * null value has no "value" key but always has "withheld", which is the shape decode expects
     * when it reads the file back.
     */
    fun encode(): JSONObject {
        val o = JSONObject().put("date", date)
        calibrating?.let { o.put("calibrating", JSONObject().put("day", it.day).put("of", it.of)) }
        o.put("needs_goal", needsGoal)
        bottleneck?.let { o.put("bottleneck", JSONObject().put("title", it.title).put("goal", it.goal).put("move", it.move)) }
        fun figure(f: Figure) = JSONObject().apply {
            f.value?.let { put("value", it) }
            put("withheld", f.withheld)
        }
        o.put("progress", figure(progress))
        o.put("energy", figure(energy))
        return o
    }

    sealed class Update {
        data object Keep : Update()
        data object Clear : Update()
        data class Set(val snapshot: ScoresSnapshot) : Update()
    }

    companion object {
        // Reads the loop-state shape (`{available, scores:{...}}`):
        // `available=false` or no `scores` → clear; valid `scores` → set;
        // a non-object state or invalid scores → keep. Strict date/range
        // validation so a bad push never becomes a file.
        fun update(fromLoopState: Any?): Update {
            val s = fromLoopState as? JSONObject ?: return Update.Keep
            // Only a JSON boolean false clears. A string "false" or a missing key falls through to
            // the scores check.
            if (s.opt("available") == false) return Update.Clear
            val scores = s.opt("scores")
            // An explicit JSON null for scores counts as absent, so it clears rather than keeps.
            if (scores == null || scores === JSONObject.NULL) return Update.Clear
            val snapshot = fromScores(scores) ?: return Update.Keep
            return Update.Set(snapshot)
        }

        // Scores object alone → entry, or null when it is invalid.
        fun fromScores(scores: Any?): ScoresSnapshot? = try {
            val s = scores as? JSONObject ?: throw IllegalArgumentException()
            // A missing date key makes get throw, and the catch below turns that into null like
            // any other rejection.
            val date = s["date"] as? String ?: throw IllegalArgumentException()
            if (!ScoresDay.isDay(date)) throw IllegalArgumentException()
            val calibrating = s.optJSONObject("calibrating")?.let {
                // Both numbers must be whole numbers of at least 1. For example, day 3.0 gives 3,
                // while 2.5 or 0 rejects the whole snapshot.
                Calibrating(it["day"].asNumber(), it["of"].asNumber()).apply {
                    if (day < 1 || of < 1) throw IllegalArgumentException()
                }
            }
            val bottleneck = s.optJSONObject("bottleneck")?.let {
                val title = it["title"] as? String ?: throw IllegalArgumentException()
                if (title.isBlank()) throw IllegalArgumentException()
                // Only the title is required. A goal or move that is missing or not a string
                // becomes an empty string.
                Bottleneck(title, it.optStringOrNull("goal").orEmpty(), it.optStringOrNull("move").orEmpty())
            }
            // needs_goal/progress/energy are optional on the wire; absent
            // or not of the expected type → defaults (false / ungraded).
            val needsGoal = s.opt("needs_goal") as? Boolean ?: false
            val progress = s.optJSONObject("progress")?.let { wireFigure(it) } ?: Figure.NONE
            val energy = s.optJSONObject("energy")?.let { wireFigure(it) } ?: Figure.NONE
            ScoresSnapshot(date, calibrating, needsGoal, bottleneck, progress, energy)
        } catch (e: Exception) {
            null
        }

        // Own store (trusted local file): only the date is required; values
        // are taken as stored, without range validation.
        fun decode(json: JSONObject): ScoresSnapshot? = try {
            // Any exception from a required key yields null, which callers treat as no stored
            // snapshot.
            val date = json.getString("date")
            val calibrating = json.optJSONObject("calibrating")?.let {
                Calibrating(it.getInt("day"), it.getInt("of"))
            }
            val bottleneck = json.optJSONObject("bottleneck")?.let {
                Bottleneck(it.getString("title"), it.optString("goal"), it.optString("move"))
            }
            fun figure(o: JSONObject?) = o?.let {
                // The has check keeps a stored ungraded figure ungraded instead of turning it into
                // 0.
                Figure(if (it.has("value")) it.getInt("value") else null, it.optString("withheld"))
            } ?: Figure.NONE
            ScoresSnapshot(
                date, calibrating,
                json.optBoolean("needs_goal", false),
                bottleneck,
                figure(json.optJSONObject("progress")),
                figure(json.optJSONObject("energy")),
            )
        } catch (e: Exception) {
            null
        }

        /**
         * Returns the value only when it is a real string, so numbers and JSON null give null.
         */
        private fun JSONObject.optStringOrNull(key: String): String? = opt(key) as? String

        // A value outside 0..100 (or not a number) is kept as ungraded.
        private fun wireFigure(o: JSONObject): Figure = Figure(
            (o.opt("value") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it in 0.0..100.0 }?.let { Math.round(it).toInt() },
            o.optStringOrNull("withheld").orEmpty(),
        )

        // Strict integer: a finite whole number, anything else is rejected.
        private fun Any?.asNumber(): Int {
            val d = (this as? Number)?.toDouble() ?: throw IllegalArgumentException()
            // Rejects NaN, the infinities and fractions. For example, 7.0 passes as 7 and 7.5
            // throws.
            if (!d.isFinite() || d != kotlin.math.floor(d)) throw IllegalArgumentException()
            return d.toInt()
        }
    }
}
