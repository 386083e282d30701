/*
 * Renders design-time previews of the first-conversation screen against light and dark
 * backgrounds. PreviewAllSet starts a FirstConversation from fixed facts, finishes every chapter
 * with DONE, and passes the final state to PreviewFrame with allSet true. PreviewFrame stacks the
 * header, stage, words, an optional text composer and the foot inside a theme picked from the
 * system dark setting.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetFacts
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetStage
import glass.relay.bridge.steer.ControlKind

// -----------------------------------------------------------------------
// Preview frames
// -----------------------------------------------------------------------

private val PREVIEW_FACTS = MeetFacts(GlassesModel.AiGlasses, "macbook")

@Preview(name = "Light", showBackground = true, backgroundColor = 0xFFFFFFFF)
@Preview(name = "Dark", showBackground = true, backgroundColor = 0xFF262624)
@Composable
private fun PreviewAllSet() {
    val conversation = FirstConversation()
    var conversation1 = conversation.start(PREVIEW_FACTS)
    // Walk every chapter to completion so the frame shows the finished state.
    for (chapter in FirstConversation.chapters(PREVIEW_FACTS)) {
        val result = conversation1.finish(chapter, MeetOutcome.DONE, PREVIEW_FACTS)
        // Each finish returns a result, and the loop carries its conversation forward, so every
        // chapter is finished on top of the previous ones.
        conversation1 = result.conversation
    }
    PreviewFrame(conversation = conversation1, line = null, heard = null, stage = MeetStage.Mark, allSet = true)
}

@Composable
private fun PreviewFrame(
    conversation: FirstConversation,
    line: String?,
    heard: String?,
    stage: MeetStage,
    allSet: Boolean = false
) {
    // The theme follows the system dark setting, not the preview's backgroundColor, so both
    // annotations show the same palette unless the system setting differs.
    RelayTheme(Appearance.of(isSystemInDarkTheme())) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground)
                .padding(horizontal = 20.dp)
        ) {
            // The voice-mode check is passed for two separate flags, so both are true only when
            // the mode is VOICE; the trailing lambda does nothing in previews.
            Header(
                "Relay",
                conversation,
                allSet,
                conversation.mode == MeetMode.VOICE,
                conversation.mode == MeetMode.VOICE,
                false,
                {}
            )
            Spacer(Modifier.height(16.dp))
            Stage(stage, false, null)
            // Weight 1f lets the words column take all leftover height, pushing the composer and
            // foot to the bottom.
            Column(modifier = Modifier.weight(1f).padding(top = 24.dp)) {
                // When allSet is true the all-set string replaces line, so a null line still shows
                // text.
                Words(heard, if (allSet) stringResource(R.string.meet_all_set) else line, allSet)
            }
            // The composer appears only in text mode before completion, so the all-set preview
            // never shows it.
            if (conversation.mode == MeetMode.TEXT && !allSet) {
                Composer(
                    stringResource(R.string.meet_type_your_answer),
                    "meet.preview.send",
                    ControlKind.SEND,
                    {}
                )
            }
            // All foot callbacks are no-ops, since previews take no input.
            Foot(allSet, MeetFoot.Proceed(), {}, {}, {})
        }
    }
}
