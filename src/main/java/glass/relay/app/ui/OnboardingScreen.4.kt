package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp

/**
 * Heading line breaking balances a wrapped title across its lines instead of filling the first
 * one. The title spans the full width, and the 0.7f and 2 are passed unchanged to ShrinkText.
 */
@Composable fun StepTitle(title: String) { ShrinkText(title, RelayType.hero.copy(fontWeight = FontWeight(600), lineBreak = LineBreak.Heading), 0.7f, 2, Modifier.fillMaxWidth()) }
/** Thin segmented progress bar: one segment per step, filled proportionally. */
@Composable private fun SetupBar(progress: List<Double>, description: String, modifier: Modifier = Modifier) { Row(modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = description }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { for (p in progress) Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(Palette.line)) { if (p > 0) Box(Modifier.fillMaxWidth(p.toFloat()).height(3.dp).clip(CircleShape).background(Palette.ink)) } } }
/**
 * Passes onStart and content straight to SetupDoor, including a null content.
 */
@Composable fun WelcomeStage(onStart: () -> Unit, content: (@Composable () -> Unit)? = null) { SetupDoor(onStart, content) }
