/*
 * Private helpers that read the current value of Compose state holders (a chapter-to-string map,
 * two strings and a Dp) and write a string into mutable state.
 */
@file:JvmName("FirstConversationScreenKt")

package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import glass.relay.bridge.meet.MeetChapter

private fun chapterTitles(state: State<Map<MeetChapter, String>>): Map<MeetChapter, String> {
    return state.value
}

private fun firstLine(state: State<String>): String {
    return state.value
}

private fun secondLine(state: State<String>): String {
    return state.value
}

private fun assignText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun dpValue(state: State<Dp>): Float {
    // Unwraps the Dp twice: first the held Dp, then its raw Float, so callers get a unitless
    // number.
    return state.value.value
}
