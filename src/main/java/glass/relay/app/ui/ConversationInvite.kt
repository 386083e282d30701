package glass.relay.app.ui

import glass.relay.bridge.onboarding.LaunchInvite
import glass.relay.bridge.onboarding.SetupBeat

/**
 * The setup state shown in a conversation.
 *
 * @param invite the launch invite, if any; [LaunchInvite.drawnAtFoot] decides whether it leads or sits at the foot.
 * @param beats the setup beats.
 * @param waitingSince when the wait started.
 * @param lineKey a key for the current line, if any.
 * @param promisesToTell whether a tap has something to tell.
 * @param again called to try again.
 */
class ConversationInvite(
    val invite: LaunchInvite?,
    internal val beats: List<SetupBeat>,
    internal val waitingSince: Long,
    internal val lineKey: String?,
    internal val promisesToTell: Boolean,
    internal val again: () -> Unit,
) {

    /** True when there is an invite and it isn't drawn at the foot. */
    val leads: Boolean get() = invite != null && !invite.drawnAtFoot

    /** True when there is an invite and it is drawn at the foot. */
    val atFoot: Boolean get() = invite != null && invite.drawnAtFoot
}
