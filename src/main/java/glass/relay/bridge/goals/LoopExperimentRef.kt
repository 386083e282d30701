/*
 * Decodes experiment references from JSON objects, reading id, state, source and source_ref
 * through the shared loop helpers. list turns a JSON array into references one element at a time,
 * so a bad element costs only itself.
 */
package glass.relay.bridge.goals

import org.json.JSONArray
import org.json.JSONObject

data class LoopExperimentRef(
    val id: String,
    val state: LoopExperimentState,
    val source: String?,
    val sourceRef: String?,
) {

    companion object {
        fun decode(o: JSONObject): LoopExperimentRef =
            LoopExperimentRef(
                id = loopID(o, "id"),
                state = o.loopWordOf("state") { LoopExperimentState.of(it) } ?: LoopExperimentState.Unknown,
                source = o.loopWordOf("source") { it },
                sourceRef = o.loopText("source_ref"),
            )

        /// Elements that are not objects or fail to decode are skipped; anything but an array is empty.
        internal fun list(v: Any?): List<LoopExperimentRef> {
            val a = v as? JSONArray ?: return emptyList()
            return buildList {
                for (i in 0 until a.length()) {
                    val o = a.opt(i) as? JSONObject ?: continue
                    // Any exception from decode drops just this element, so one malformed entry
                    // never empties the whole list.
                    val ref = try {
                        decode(o)
                    } catch (e: Exception) {
                        null
                    }
                    ref?.let { add(it) }
                }
            }
        }
    }
}
