package glass.relay.bridge.steer

import glass.relay.bridge.shell.ShellGoal

/// Where the front now stands: either a shell goal with its screen name, or a
/// viewer naming what is on top.
sealed class SteerPlace {
    data class Shell(val goal: ShellGoal, val screen: String) : SteerPlace()
    /**
     * A viewer's version may be null, but a shell's screen may not.
     */
    data class Viewer(val output: String, val version: String?) : SteerPlace()
}
