package glass.relay.app.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.JobNote
import glass.relay.bridge.jobs.JobStatus
import glass.relay.bridge.jobs.JobsStatus
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.jobs.WorkerCard
import kotlinx.coroutines.delay

/** The age as a phrase meant to be spoken. */
@Composable
fun ageSpoken(age: WorkAge): String = when (age) {
    // n is passed twice: once to pick the plural form, once as the format argument.
    WorkAge.JustNow -> stringResource(R.string.job_age_now_spoken)
    is WorkAge.Minutes -> pluralStringResource(R.plurals.job_age_minutes_spoken, age.n, age.n)
    is WorkAge.Hours -> pluralStringResource(R.plurals.job_age_hours_spoken, age.n, age.n)
    is WorkAge.Days -> pluralStringResource(R.plurals.job_age_days_spoken, age.n, age.n)
}

/**
 * A one-line summary of the jobs: for a single job its title (or the waiting sentence with the
 * title), otherwise the number of jobs.
 */
@Composable
fun jobsStatusText(s: JobsStatus): String = when (s) {
    is JobsStatus.Waiting -> if (s.count == 1) {
        // Only the single-job form names the title. With more jobs, only the count is shown.
        stringResource(R.string.jobs_waiting_one, s.title)
    } else {
        stringResource(R.string.jobs_waiting_many, s.count)
    }
    is JobsStatus.Running -> if (s.count == 1) {
        s.title
    } else {
        stringResource(R.string.jobs_running_many, s.count)
    }
}

/** One job's note, said whole. */
@Composable
private fun noteText(note: JobNote): String = when (note) {
    JobNote.Delivered -> stringResource(R.string.job_delivered)
    JobNote.Queued -> stringResource(R.string.job_queued)
    is JobNote.Fault -> sessionLineText(note.line)
}

/**
 * Done, partly done and unknown outcomes all get the check mark; failed and stopped each get
 * their own glyph.
 */
fun outcomeGlyph(o: DoneOutcome): ImageVector = when (o) {
    DoneOutcome.Done, DoneOutcome.Partly, DoneOutcome.Unknown -> Icons.Outlined.CheckCircle
    DoneOutcome.Failed -> Icons.Outlined.ErrorOutline
    DoneOutcome.Stopped -> Icons.Outlined.StopCircle
}

private fun cardGlyph(card: WorkerCard): ImageVector = when (val phase = card.phase) {
    // Quiet and Unknown cards show the same working glyph as Running.
    WorkerCard.Phase.Running, WorkerCard.Phase.Quiet, WorkerCard.Phase.Unknown -> Glyph.working
    WorkerCard.Phase.Idle -> Icons.Outlined.RadioButtonUnchecked
    WorkerCard.Phase.Waiting -> Icons.AutoMirrored.Outlined.HelpOutline
    is WorkerCard.Phase.Finished -> outcomeGlyph(phase.outcome)
}

private fun statusGlyph(s: JobStatus): ImageVector = when (val kind = s.kind) {
    // A job that is not answering keeps the working glyph.
    JobStatus.Kind.Working, is JobStatus.Kind.NotAnswering -> Glyph.working
    JobStatus.Kind.Stopping -> Icons.Outlined.StopCircle
    JobStatus.Kind.Waiting -> Icons.AutoMirrored.Outlined.HelpOutline
    is JobStatus.Kind.Finished -> outcomeGlyph(kind.outcome)
    JobStatus.Kind.Offline -> Icons.Outlined.WifiOff
}

/**
 * Whether the person asked the phone to be still.
 *
 * Read from the animator duration scale: a scale of zero means animations are turned off.
 */
@Composable
fun reduceMotion(): Boolean {
    val context = LocalContext.current
    // Read once per context. A change to the setting while this stays composed is not seen.
    return remember(context) {
        // An absent setting falls back to 1, which counts as motion allowed.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * A small icon that turns once every 2.4s while `spinning` is set, and stands still otherwise
 * or when reduced motion is on.
 */
@Composable
fun TurningIcon(glyph: ImageVector, tint: Color, spinning: Boolean, size: Int = 20) {
    val spin = spinning && !reduceMotion()
    val angle = if (spin) {
        // Created only while spinning. Stopping drops the transition, so a later restart begins
        // again from 0 degrees, not from where it stopped.
        rememberInfiniteTransition(label = "turning").animateFloat(
            0f,
            360f,
            infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "angle",
        ).value
    } else {
        0f
    }
    // A null content description leaves the icon unannounced, so the caller's text must carry its
    // meaning.
    Icon(glyph, null, modifier = Modifier.size(size.dp).rotate(angle), tint = tint)
}

/**
 * The current time in milliseconds, refreshed every [everyMs] while [ticking] is set, and read
 * once more when ticking stops.
 */
@Composable
fun nowEvery(everyMs: Long, ticking: Boolean = true): Long {
    // Keyed on everyMs and ticking, so changing either cancels the loop and starts a new one. The
    // first value is the time at first composition.
    val now by produceState(System.currentTimeMillis(), everyMs, ticking) {
        while (ticking) {
            value = System.currentTimeMillis()
            delay(everyMs)
        }
        // Runs only after ticking turns false, so the last value is the time it stopped, not the
        // last tick.
        value = System.currentTimeMillis()
    }
    return now
}
