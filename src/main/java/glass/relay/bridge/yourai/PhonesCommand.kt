package glass.relay.bridge.yourai

import org.json.JSONObject

/**
 * The two `phones.command` frames, as the json they put on the wire. A null install
 * addresses the older, identity-less phones.
 */
object PhonesCommand {

    /**
     * A null install sends "older": true and no install key. allow uses the same shape.
     */
    fun disconnect(install: String?): JSONObject = if (install == null)
        JSONObject().put("action", "disconnect").put("older", true)
    else
        JSONObject().put("action", "disconnect").put("install", install)

    fun allow(install: String?): JSONObject = if (install == null)
        JSONObject().put("action", "allow").put("older", true)
    else
        JSONObject().put("action", "allow").put("install", install)
}
