package glass.relay.bridge.fitness

import org.json.JSONObject

/** A fitness verb together with its arguments. */
data class FitnessCommand(val verb: FitnessVerb, val args: JSONObject = JSONObject()) {
    /** The wire payload built from the verb and its args. */
    val payload: JSONObject
        get() = FitnessWire.command(verb, args)
}
