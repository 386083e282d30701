/*
 * Supplies the pill-shaped button used on the first-conversation screens, a modifier that fades
 * content at its top and bottom edges, and design previews. MeetPill takes its look from the
 * selected, filled and loading flags and hands taps to tapClickable together with the id, kind and
 * description it was given. The previews build FirstConversation states from shared facts and pass
 * them to PreviewFrame with a line of text, an optional reply and a stage.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFacts
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetStage
import glass.relay.bridge.meet.MeetTextReason
import glass.relay.bridge.steer.ControlKind

/**
 * Both previews use these facts for start and for every finish, so the states they show come from
 * the same glasses model and string.
 */
private val PREVIEW_FACTS = MeetFacts(GlassesModel.AiGlasses, "macbook")

/**
 * A pill that is not filled is disabled and shows dim text. While loading it is also disabled and
 * shows a spinner in place of its word. Selected swaps the background from Palette.lift to
 * Palette.ink and the content from ink to ground.
 */
@Composable
internal fun MeetPill(
    word: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    fillWidth: Boolean = true,
    heightDp: Int = 44,
    loading: Boolean = false,
    id: String,
    kind: ControlKind,
    description: String? = null,
    onClick: () -> Unit,
) {
    // The clip comes before the background and the tap handler, so both follow the rounded shape.
    // The padding comes after the tap handler, so the padded area can be tapped too.
    // RoundedCornerShape(50) means 50 percent of the size, which gives fully round ends.
    Box(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = heightDp.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) Palette.ink else Palette.lift)
            .tapClickable(
                id = id,
                kind = kind,
                description = description,
                // The pill cannot be pressed while it is loading.
                enabled = filled && !loading,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // A spinner in the pill's own ink; its description is the pill's word,
            // so a screen reader announces what is being worked on.
            CircularProgressIndicator(
                modifier = Modifier
                    .size(18.dp)
                    .semantics(mergeDescendants = false) { contentDescription = word },
                strokeWidth = 2.dp,
                color = if (selected) Palette.ground else Palette.ink,
            )
        } else {
            Text(
                word,
                style = RelayType.button,
                maxLines = 1,
                color = when {
                    // The filled check comes first, so a pill that is unfilled but selected still
                    // shows Palette.inkDim rather than ground.
                    !filled -> Palette.inkDim
                    selected -> Palette.ground
                    else -> Palette.ink
                },
            )
        }
    }
}

// Fades the top and bottom 16dp of the content to transparent instead of cutting it off hard.
private fun Modifier.fadedEdges(): Modifier =
    // Rendering into an offscreen layer confines the DstIn fade to this content's own pixels.
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // At a density of 2 the edge is 32px. On content shorter than two edges, the two fade
            // bands overlap.
            val edge = 16.dp.toPx()
            // With DstIn only the content's alpha is kept, scaled by the brush. The top row is
            // cleared and full opacity returns at the edge.
            drawRect(
                brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, edge),
                size = Size(size.width, edge),
                blendMode = BlendMode.DstIn,
            )
            // The gradient's start and end are in draw-space pixels, not relative to the
            // rectangle, so they have to match topLeft. On a 200px-tall view with a 32px edge, the
            // band runs from 168 to 200.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Black, Color.Transparent), size.height - edge, size.height,
                ),
                topLeft = Offset(0f, size.height - edge),
                size = Size(size.width, edge),
                blendMode = BlendMode.DstIn,
            )
        }

// ── Previews ─────────────────────────────────────────────────────────────────

@Preview(name = "relay · hello", widthDp = 360, heightDp = 640)
@Composable
private fun PreviewHello() {
    PreviewFrame(FirstConversation().start(PREVIEW_FACTS), "Hi. I'm your AI. What should I be called?", null, MeetStage.Mark)
}

@Preview(name = "relay · calls typed", widthDp = 360, heightDp = 640)
@Composable
private fun PreviewCallsTyped() {
    // Typed mode with a DOWN reason. Each finish returns a result, so c is reassigned to its
    // conversation.
    var c = FirstConversation().start(PREVIEW_FACTS, mode = MeetMode.TEXT, reason = MeetTextReason.DOWN)
    // The chapters are finished in this order, each with DONE, before the frame is shown.
    listOf(MeetChapter.HELLO, MeetChapter.KNOW, MeetChapter.WORK, MeetChapter.GLASSES).forEach {
        c = c.finish(it, MeetOutcome.DONE, PREVIEW_FACTS).conversation
    }
    PreviewFrame(c, "I can call you. What's your number?", "Sure", MeetStage.Call)
}
