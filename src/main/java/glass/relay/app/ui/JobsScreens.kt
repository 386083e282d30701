package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import glass.relay.app.R
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.JobPlace
import glass.relay.bridge.jobs.JobStatus
import glass.relay.bridge.jobs.JobTranscript
import glass.relay.bridge.jobs.ToolStep
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.jobs.WorkerCard

private const val ANSWER_RADIUS = 22
private const val BACK_GLYPH = 34
private const val FOLD_CHEVRON = 16
private const val SCROLL_GLYPH = 18

private val STEP_STYLE: TextStyle = RelayType.emptyLine

/** A finished job's outcome in words. */
@Composable
fun outcomeWord(o: DoneOutcome): String =
  when (o) {
    DoneOutcome.Done -> stringResource(R.string.job_done)
    DoneOutcome.Partly -> stringResource(R.string.job_partly)
    DoneOutcome.Failed -> stringResource(R.string.job_failed)
    DoneOutcome.Stopped -> stringResource(R.string.job_stopped)
    DoneOutcome.Unknown -> stringResource(R.string.job_finished)
  }

/** A step's drawn line — the web page when it names one, else the head plus its target. */
@Composable
fun stepText(step: ToolStep.Step): String {
  val page = step.page
  return when {
    // A non-null page wins over head and target. An empty page still counts as web work and gets
    // the wording without a page name.
    page != null ->
      if (page.isEmpty()) {
        stringResource(R.string.job_on_the_web)
      } else {
        stringResource(R.string.job_on_the_web_page, page)
      }
    // With no target the head stands alone, so no dangling separator appears.
    step.target.isEmpty() -> step.head
    else -> "${step.head} \u00b7 ${step.target}"
  }
}

/** A quoted line as said, or the web page it names in fixed words. */
@Composable
fun boxLine(now: String): String {
  // A line that names no web page is shown exactly as said. An empty page name gets the nameless
  // web wording, as in stepText.
  val page = ToolStep.webPage(now) ?: return now
  return if (page.isEmpty()) {
    stringResource(R.string.job_on_the_web)
  } else {
    stringResource(R.string.job_on_the_web_page, page)
  }
}

/** A pending card's line — translated words for a plain status, quoted words through [boxLine]. */
@Composable
private fun cardLineText(line: WorkerCard.CardLine): String =
  when (line) {
    is WorkerCard.CardLine.Said -> boxLine(line.text)
    WorkerCard.CardLine.GettingStarted -> stringResource(R.string.job_getting_started)
    WorkerCard.CardLine.Working -> stringResource(R.string.job_working)
    WorkerCard.CardLine.WaitingOnYou -> stringResource(R.string.job_waiting_on_you)
    WorkerCard.CardLine.Idle -> stringResource(R.string.job_idle)
    is WorkerCard.CardLine.Outcome -> outcomeWord(line.outcome)
  }

/** A folded run's label — nothing, one step's line, a web page count, or a summary. */
@Composable
private fun foldText(words: JobTranscript.FoldWords): String =
  when (words) {
    // Nothing gives an empty label, not a placeholder word.
    JobTranscript.FoldWords.Nothing -> ""
    is JobTranscript.FoldWords.One -> stepText(words.step)
    is JobTranscript.FoldWords.WebPages -> stringResource(R.string.job_web_pages, words.count)
    is JobTranscript.FoldWords.Summed -> summaryText(words.summary)
  }

/** The fixed summary line for a run of same-kind steps. */
@Composable
fun summaryText(summary: ToolStep.Summary): String {
  val count = summary.count
  return when (summary.kind) {
    // Every kind follows one rule: exactly one step uses the singular string with no count
    // argument, while zero and every larger count take the counted string.
    ToolStep.Kind.Read ->
      if (count == 1) {
        stringResource(R.string.job_steps_read_one)
      } else {
        stringResource(R.string.job_steps_read, count)
      }
    ToolStep.Kind.Change ->
      if (count == 1) {
        stringResource(R.string.job_steps_change_one)
      } else {
        stringResource(R.string.job_steps_change, count)
      }
    ToolStep.Kind.Run ->
      if (count == 1) {
        stringResource(R.string.job_steps_run_one)
      } else {
        stringResource(R.string.job_steps_run, count)
      }
    ToolStep.Kind.Delegate ->
      if (count == 1) {
        stringResource(R.string.job_steps_delegate_one)
      } else {
        stringResource(R.string.job_steps_delegate, count)
      }
    ToolStep.Kind.Other ->
      if (count == 1) {
        stringResource(R.string.job_step_one)
      } else {
        stringResource(R.string.job_steps, count)
      }
  }
}

/**
 * A computer's name goes into its sentence, while the user's AI takes no argument.
 */
@Composable
private fun placeText(place: JobPlace): String =
  when (place) {
    JobPlace.YourAI -> stringResource(R.string.job_on_your_ai)
    is JobPlace.Computer -> stringResource(R.string.job_on_your_computer, place.name)
  }

/**
 * The worker's state in words, with WHERE it works appended when a place is known.
 */
@Composable
private fun statusText(status: JobStatus): String {
  val base =
    when (val kind = status.kind) {
      JobStatus.Kind.Working -> stringResource(R.string.job_working)
      JobStatus.Kind.Stopping -> stringResource(R.string.job_stopping)
      JobStatus.Kind.Waiting -> stringResource(R.string.job_waiting_on_you)
      is JobStatus.Kind.Finished -> outcomeWord(kind.outcome)
      JobStatus.Kind.Offline -> stringResource(R.string.job_offline)
      is JobStatus.Kind.NotAnswering ->
        kind.computer?.let { stringResource(R.string.job_computer_not_answering, JobPlaceName.raised(it)) }
          ?: stringResource(R.string.job_not_answering)
    }
  val at = status.place
  // The place follows the state after a middle dot. An unknown place leaves the state as it is.
  return if (at == null) base else "$base \u00b7 ${placeText(at)}"
}

/** How old the work is, in words. */
@Composable
fun ageText(age: WorkAge): String =
  when (age) {
    WorkAge.JustNow -> stringResource(R.string.job_age_now)
    is WorkAge.Minutes -> stringResource(R.string.job_age_minutes, age.n)
    is WorkAge.Hours -> stringResource(R.string.job_age_hours, age.n)
    is WorkAge.Days -> stringResource(R.string.job_age_days, age.n)
  }
