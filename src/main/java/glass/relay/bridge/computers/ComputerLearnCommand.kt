package glass.relay.bridge.computers

import org.json.JSONObject

/// A change to learning on a computer, sent as a `learn` command.
sealed class ComputerLearnCommand {

    object TurnOn : ComputerLearnCommand()
    object TurnOff : ComputerLearnCommand()
    /**
     * args sends minutes below 1 as 1, so Pause(0) or Pause(-5) still pauses for one minute.
     */
    data class Pause(val minutes: Int) : ComputerLearnCommand()
    object Resume : ComputerLearnCommand()
    data class Exclude(val list: ComputerLearningExclusions) : ComputerLearnCommand()

    /// Turns looking at the screen on or off.
    data class Screen(val on: Boolean) : ComputerLearnCommand()

    /// The command's arguments.
    val args: JSONObject
        get() = when (this) {
            is TurnOn -> JSONObject().put("on", true).put("copy", ComputerLearning.COPY_VERSION)
            is TurnOff -> JSONObject().put("on", false)
            is Pause -> JSONObject().put("pause_minutes", maxOf(1, minutes))
            is Resume -> JSONObject().put("resume", true)
            is Exclude -> JSONObject().put("exclude", list.json())
            // Turning it on also sends the copy version, as turning learning on does.
            is Screen -> if (on) {
                JSONObject().put("screen", true).put("copy", ComputerLearning.COPY_VERSION)
            } else {
                JSONObject().put("screen", false)
            }
        }

    /**
     * The computer id is trimmed and lowercased, so "  Mac-1 " becomes "mac-1"; a blank id leaves
     * the "computer" key out entirely.
     */
    fun payload(computer: String): JSONObject {
        val json = JSONObject().put("command", "learn").put("args", args)
        val id = computer.trim().lowercase().takeIf { it.isNotEmpty() }
        if (id != null) json.put("computer", id)
        return json
    }

    /// The learning switch the command asks for, if any.
    internal val switchValue: Boolean?
        get() = when (this) {
            is TurnOn -> true
            is TurnOff -> false
            else -> null
        }

    /**
     * The screen switch the command asks for; null for every command except Screen.
     */
    internal val screenSwitchValue: Boolean?
        get() = when (this) {
            is Screen -> on
            else -> null
        }

    companion object {
        /// How long "pause learning for an hour" pauses it for.
        val PAUSE_FOR_AN_HOUR = Pause(minutes = 60)
    }
}
