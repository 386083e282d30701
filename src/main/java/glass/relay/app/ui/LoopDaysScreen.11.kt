package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.goals.LoopDay
import glass.relay.bridge.goals.LoopNumberLabel
import glass.relay.bridge.goals.LoopOutcome

// Helpers that turn loop outcomes, number labels and the energy and sleep figures
// of a day into display text.

@Composable
fun outcomeWord(outcome: LoopOutcome?) = when (outcome) {
  LoopOutcome.Done -> stringResource(R.string.outcome_done)
  LoopOutcome.Partly -> stringResource(R.string.outcome_partly)
  LoopOutcome.Not -> stringResource(R.string.outcome_not)
  // Unknown and a missing outcome show the same dash.
  LoopOutcome.Unknown -> "—"
  null -> "—"
}

@Composable
private fun labelWord(label: LoopNumberLabel) = when (label) {
  LoopNumberLabel.Measured -> stringResource(R.string.number_measured)
  LoopNumberLabel.Estimated -> stringResource(R.string.number_estimated)
  LoopNumberLabel.Guessed -> stringResource(R.string.number_guessed)
  LoopNumberLabel.Said -> stringResource(R.string.number_said)
  LoopNumberLabel.Unknown -> "—"
}

@Composable
fun energyText(day: LoopDay): String {
  // A day without a shown energy figure gets the bare dash, with no label.
  val (value, label) = day.shownEnergy ?: return "—"
  return stringResource(R.string.loop_figure_label,
    stringResource(R.string.loop_energy_value, value), labelWord(label))
}

@Composable
fun sleepText(day: LoopDay): String {
  val (minutes, label) = day.shownSleep ?: return "—"
  // Example: 125 minutes gives h = 2 and m = 5, with m padded to "05"; 45 minutes shows minutes
  // only, 120 shows hours only.
  val h = minutes / 60
  val m = minutes % 60
  // The hour check comes first, so a total of zero minutes still uses the minutes-only form.
  val duration = when {
    h == 0 -> stringResource(R.string.duration_min, m)
    m == 0 -> stringResource(R.string.duration_h, h)
    else -> stringResource(R.string.duration_h_min, h, m.toString().padStart(2, '0'))
  }
  return stringResource(R.string.loop_figure_label, duration, labelWord(label))
}
