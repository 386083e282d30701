/*
 * Turns meeting status keys and said items into localized text through Compose string resources,
 * so both helpers must be called from a composable. Each maps a known key to its matching
 * resource, and any unknown key falls back to a default message: the tap-to-talk status or the
 * live stage.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.accounts.Said

// Helpers that map meeting status keys and said items to display text.
@Composable
private fun meetStatus(
    status: String,
) = when (status) {
    "meet_status_voice_unavailable" -> stringResource(R.string.meet_status_voice_unavailable)
    "meet_status_voice_getting_ready" -> stringResource(R.string.meet_status_voice_getting_ready)
    "meet_status_microphone_off" -> stringResource(R.string.meet_status_microphone_off)
    "meet_status_voice_needs_credits" -> stringResource(R.string.meet_status_voice_needs_credits)
    else -> stringResource(R.string.meet_status_tap_to_talk)
}

// Resolves a meeting utterance: boxed text as is, keys through string resources.
@Composable
fun meetSaid(said: Said): String {
    // Only the live-on key passes said.arg as a format argument. Any other unmatched key name
    // yields the plain live stage text rather than failing.
    return when (said) {
        is Said.Box -> said.text
        is Said.Key -> when (said.name) {
            "meet_stage_own_browser" -> stringResource(R.string.meet_stage_own_browser)
            "meet_need_full_disk_access" -> stringResource(R.string.meet_need_full_disk_access)
            "meet_need_allow_chrome" -> stringResource(R.string.meet_need_allow_chrome)
            "meet_stage_live_on" -> stringResource(R.string.meet_stage_live_on, said.arg)
            else -> stringResource(R.string.meet_stage_live)
        }
    }
}
