package glass.relay.app.viewer

import android.graphics.Bitmap

import glass.relay.app.conversation.ConversationHub

/**
 * Burn the draft's anchor into the picture and upload the result via
 * [uploadNoteSnapshot], returning the snapshot id.
 */
internal suspend fun uploadDraftSnapshot(
    hub: ConversationHub,
    pic: Bitmap,
    writing: ViewerNoteDraft,
    stageIsDark: Boolean,
    scale: Float,
): String {
    // The result of burn, not pic, is uploaded; stageIsDark and scale go into the burn.
    val burned = MarkPicture.burn(pic, writing.anchor, stageIsDark, scale)
    return hub.uploadNoteSnapshot(burned)
}
