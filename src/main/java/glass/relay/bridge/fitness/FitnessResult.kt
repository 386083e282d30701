/*
 * Models one reply to a fitness question, tied to it by re, and offers typed views that parse the
 * untyped result each time they are read. decode builds a reply from a JSON object, treating a
 * missing verb as empty, a missing ok as false, and JSON null as no result. unanswered builds a
 * failed reply carrying a sentinel error when nothing came back. Every view returns null when ok
 * is false.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import glass.relay.bridge.people.Unreadable
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

data class FitnessResult(
    val re: String,
    val verb: String,
    val ok: Boolean,
    val error: String? = null,
    val result: Any? = null,
) {
    /** Pourquoi aucune réponse n'est revenue. */
    enum class Why {
        NotConnected,
        NoAnswer,
    }

    val failed: Boolean get() = !ok

    val groceryList: FitnessGroceryList?
        get() = if (ok) PeopleJson.read { FitnessGroceryList.read(PeopleJson.obj(result)) } else null

    val scans: List<FitnessScan>?
        get() = if (ok) {
            PeopleJson.read {
                // A result that is not an array throws Unreadable inside PeopleJson.read rather
                // than yielding an empty list.
                val arr = result as? JSONArray ?: throw Unreadable()
                List(arr.length()) { FitnessScan.read(PeopleJson.obj(arr.get(it))) }
            }
        } else null

    val scan: FitnessScan?
        get() = if (ok) PeopleJson.read { FitnessScan.read(PeopleJson.obj(result)) } else null

    val photoData: ByteArray?
        get() {
            if (!ok) return null
            // A non-object result or a missing "data" key gives an empty string, so no decoding is
            // attempted.
            val b64 = (result as? JSONObject)?.optString("data").orEmpty()
            if (b64.isEmpty()) return null
            return try {
                // Decoded bytes of zero length count as no photo, the same as invalid Base64.
                Base64.getDecoder().decode(b64).takeIf { it.isNotEmpty() }
            } catch (_: IllegalArgumentException) {
                null
            }
        }

    companion object {
        /** Décode une réponse ; null si ce n'est pas un objet ou si `re` manque. */
        fun decode(payload: Any?): FitnessResult? {
            val o = payload as? JSONObject ?: return null
            // A missing or empty re rejects the whole payload.
            val re = o.optString("re").takeIf { it.isNotEmpty() } ?: return null
            return FitnessResult(
                re = re,
                verb = o.opt("verb") as? String ?: "",
                ok = o.opt("ok") as? Boolean ?: false,
                error = (o.opt("error") as? String)?.takeIf { it.isNotEmpty() },
                result = o.opt("result")?.takeIf { it !== JSONObject.NULL },
            )
        }

        /** Erreurs sentinelles d'une question sans réponse. */
        const val NOT_CONNECTED = "\u0000not-connected"
        const val NO_ANSWER = "\u0000no-answer"

        /**
         * A connected channel gets NO_ANSWER and a disconnected one gets NOT_CONNECTED. The result
         * stays null in both cases.
         */
        fun unanswered(re: String, verb: FitnessVerb, connected: Boolean): FitnessResult =
            FitnessResult(
                re = re,
                verb = verb.wire,
                ok = false,
                error = if (connected) NO_ANSWER else NOT_CONNECTED,
            )
    }
}
