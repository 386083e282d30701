/*
 * Names account actions by their raw keys. In review mode, allows returns false for every act.
 */
package glass.relay.bridge.account

object ReviewAccount {

    enum class Act(val raw: String) {
        CallMe("call_me"),
        TextMe("text_me"),
        NumberSet("number_set"),
        SetMyNumber("set_my_number"),
        Scan("meet.prepare"),
        ComputerCommand("computer.command"),
    }

    fun allows(act: Act, review: Boolean): Boolean = !review
}
