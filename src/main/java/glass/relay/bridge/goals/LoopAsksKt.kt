@file:JvmName("LoopAsksKt")

package glass.relay.bridge.goals

fun LoopReveal.Companion.asked(date: String, state: LoopState?): LoopRevealAsk {
    // Wait until the scores are for the asked date; scores past it drop the ask.
    val loop = state ?: return LoopRevealAsk.Wait
    val scored = loop.scores?.date ?: return LoopRevealAsk.Wait
    // Dates are compared as strings, which is correct only for a lexically sortable format such as
    // yyyy-MM-dd.
    if (scored < date) return LoopRevealAsk.Wait
    if (scored > date) return LoopRevealAsk.Drop
    // If the scores match the date but give no reveal, the ask is dropped rather than retried.
    val reveal = LoopReveal.of(loop, null, true)
        ?: return LoopRevealAsk.Drop
    return LoopRevealAsk.Play(reveal)
}
