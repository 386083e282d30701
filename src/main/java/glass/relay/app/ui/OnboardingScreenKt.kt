package glass.relay.app.ui

import glass.relay.app.R

/** Maps a step string key to its string resource id. */
internal fun stepString(name: String): Int = when (name) {
    "onboarding_title_welcome" -> R.string.onboarding_title_welcome
    "onboarding_title_sign_in" -> R.string.onboarding_title_sign_in
    "onboarding_detail_sign_in" -> R.string.onboarding_detail_sign_in
    "onboarding_title_connect_glasses" -> R.string.onboarding_title_connect_glasses
    "onboarding_detail_connect_glasses" -> R.string.onboarding_detail_connect_glasses
    "onboarding_title_add_computer" -> R.string.onboarding_title_add_computer
    "onboarding_detail_add_computer" -> R.string.onboarding_detail_add_computer
    "onboarding_title_awaiting_own" -> R.string.onboarding_title_awaiting_own
    "onboarding_detail_awaiting_own" -> R.string.onboarding_detail_awaiting_own
    "onboarding_title_meet_agent" -> R.string.onboarding_title_meet_agent
    "setup_title_finding_order" -> R.string.setup_title_finding_order
    "setup_order_line_none" -> R.string.setup_order_line_none
    "setup_order_title" -> R.string.setup_order_title
    else -> error("no string for $name")
}
