package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.WorkFold
import glass.relay.bridge.conversation.markKey
import glass.relay.bridge.steer.ControlKind

// Draws one work row: a header with an optional spinner, app marks and a summary,
// plus the expandable list of steps under it.
@Composable
internal fun WorkRow(fold: WorkFold) {
  // Keyed by fold.id, so a different fold drawn in this slot starts collapsed, and the open state
  // outlives recomposition and saved-state restore.
  val open = rememberSaveable(fold.id) { mutableStateOf(false) }
  val drawn = appMarksDrawn()
  val header =
    Modifier.fillMaxWidth().then(if (fold.opens) Modifier.heightIn(min = 44.dp) else Modifier)
  Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
    Row(
      header.then(
        if (fold.opens)
          Modifier.tapClickable(
            "chat.work_row.step_and_more",
            ControlKind.SET,
            fold.id,
            role = Role.Button,
          ) {
            open.value = !open.value
          }
        else Modifier
      ),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The spinner shows only while the fold is live.
      if (fold.live)
        CircularProgressIndicator(
          modifier = Modifier.size(14.dp),
          color = Palette.inkMid,
          strokeWidth = 1.5.dp,
        )
      AppMarkTile(fold.lead.markKey, 18.dp)
      val words = stepWords(fold.lead.phrase)
      // Only a count of exactly zero drops the suffix; with more = 3 the header reads the step
      // words formatted with 3 by step_and_more.
      val head =
        if (fold.more != 0) stringResource(R.string.step_and_more, words, fold.more) else words
      Text(text = head, color = Palette.inkMid, style = RelayType.meta)
      if (fold.opens) {
        val icon =
          if (open.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = Palette.inkDim,
        )
      }
    }
    if (open.value) {
      // When any step shows a mark, steps without one get a spacer so their text lines up.
      val blankRows = fold.steps.any { drawn(it.markKey) }
      fold.steps.forEach { step ->
        Row(
          modifier = Modifier.padding(start = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The spacer matches the 18.dp tile size; if no step shows a mark, every step still goes
          // through AppMarkTile.
          if (blankRows && !drawn(step.markKey)) Spacer(Modifier.size(18.dp))
          else AppMarkTile(step.markKey, 18.dp)
          Text(
            text = stepWords(step.phrase),
            color = Palette.inkMid,
            style = RelayType.meta,
          )
          step.shownTarget?.let { shown ->
            MiddleCutText(shown, Modifier.weight(1f, fill = false))
          }
        }
      }
    }
  }
}
