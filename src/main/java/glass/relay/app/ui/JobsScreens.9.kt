package glass.relay.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobClock
import glass.relay.bridge.jobs.ToolStep

// Draws a job's current step and its elapsed-time line in a column.
@Composable
private fun JobNow(
  step: ToolStep.Step?,
  session: AgentSession?,
  stepCount: Int?,
  running: Boolean,
  overrideText: String? = null
) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    // overrideText takes precedence over the step's own text. With neither, the step row is left
    // out entirely.
    val text = overrideText ?: step?.let { stepText(it) }
    if (text != null) {
      // Keyed on the string itself, so only a change of wording starts the 200 ms fade.
      Crossfade(
        targetState = text,
        animationSpec = tween(200),
        label = "step"
      ) { shown -> Text(shown, color = Palette.inkDim, style = RelayType.time) }
    }
    val line = JobClock.line(stepCount, JobClock.seconds(session, nowEvery(1_000L, running)))
    if (line != null) {
      val time = line.time
      // With zero steps only the time is shown, or an empty line when there is no time. Otherwise
      // the singular or plural resource is picked, with or without the time.
      val steps = when {
        line.steps == 0 -> time ?: ""
        time == null -> if (line.steps == 1) {
          stringResource(R.string.job_step_one)
        } else {
          stringResource(R.string.job_steps, line.steps)
        }
        line.steps == 1 -> stringResource(R.string.job_step_one_time, time)
        else -> stringResource(R.string.job_steps_time, line.steps, time)
      }
      Text(text = steps, color = Palette.inkDim, style = RelayType.time)
    }
  }
}
