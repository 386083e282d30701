package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * Optional number under [key]: null when absent, [Unreadable] when present but not a number.
 */
@Throws(Unreadable::class)
fun JSONObject.growthDouble(key: String): Double? =
    when (val value = present(this, key)) {
        // An absent key stays null. An integer such as 3 comes back as 3.0.
        null -> null
        is Number -> value.toDouble()
        else -> throw Unreadable(key)
    }
