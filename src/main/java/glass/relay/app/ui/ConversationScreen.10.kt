package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.conversation.StepPhrase

@Composable
private fun stepWords(phrase: StepPhrase): String = when (phrase) {
    is StepPhrase.Readable -> phrase.text // the phrase carries its own label
    // Every fixed phrase below resolves through string resources, so the wording follows the
    // device locale.
    StepPhrase.StartedJob -> stringResource(R.string.step_started_job)
    StepPhrase.CouldNotStartJob -> stringResource(R.string.step_could_not_start_job)
    StepPhrase.CheckingJobs -> stringResource(R.string.step_checking_jobs)
    StepPhrase.StoppingJob -> stringResource(R.string.step_stopping_job)
    StepPhrase.SendingMessage -> stringResource(R.string.step_sending_message)
    StepPhrase.SearchingWeb -> stringResource(R.string.step_searching_web)
    StepPhrase.ReadingPage -> stringResource(R.string.step_reading_page)
    StepPhrase.UsingBrowser -> stringResource(R.string.step_using_browser)
    StepPhrase.LookingGlasses -> stringResource(R.string.step_looking_glasses)
    StepPhrase.LookingScreen -> stringResource(R.string.step_looking_screen)
    StepPhrase.TypingComputer -> stringResource(R.string.step_typing_computer)
    StepPhrase.TakingPicture -> stringResource(R.string.step_taking_picture)
    StepPhrase.RunningCommand -> stringResource(R.string.step_running_command)
    StepPhrase.ReadingFile -> stringResource(R.string.step_reading_file)
    StepPhrase.WritingFile -> stringResource(R.string.step_writing_file)
    StepPhrase.EditingFile -> stringResource(R.string.step_editing_file)
    StepPhrase.LookingPicture -> stringResource(R.string.step_looking_picture)
    StepPhrase.Remembering -> stringResource(R.string.step_remembering)
    StepPhrase.CheckingMemory -> stringResource(R.string.step_checking_memory)
    StepPhrase.LookingUpSignIn -> stringResource(R.string.step_looking_up_signin)
    StepPhrase.SigningIn -> stringResource(R.string.step_signing_in)
    StepPhrase.UpdatingCalendar -> stringResource(R.string.step_updating_calendar)
    StepPhrase.CheckingCalendar -> stringResource(R.string.step_checking_calendar)
    StepPhrase.UpdatingReminders -> stringResource(R.string.step_updating_reminders)
    StepPhrase.CheckingReminders -> stringResource(R.string.step_checking_reminders)
    StepPhrase.UpdatingNotes -> stringResource(R.string.step_updating_notes)
    StepPhrase.CheckingNotes -> stringResource(R.string.step_checking_notes)
    StepPhrase.UpdatingGoals -> stringResource(R.string.step_updating_goals)
    StepPhrase.CheckingGoals -> stringResource(R.string.step_checking_goals)
    StepPhrase.CheckingRoutines -> stringResource(R.string.step_checking_routines)
    StepPhrase.CheckingEmail -> stringResource(R.string.step_checking_email)
    StepPhrase.UsingPrinter -> stringResource(R.string.step_using_printer)
    StepPhrase.ShoppingList -> stringResource(R.string.step_shopping_list)
    StepPhrase.RecipePage -> stringResource(R.string.step_recipe_page)
    StepPhrase.EditingVideo -> stringResource(R.string.step_editing_video)
    StepPhrase.PostReady -> stringResource(R.string.step_post_ready)
}

/** Progress spinner next to the working label. */
@Composable
private fun WorkingRow() {
    // The label is read once so the visible text and the accessibility description can never
    // differ.
    val s = stringResource(R.string.conversation_working)
    // Merging descendants lets accessibility services treat the spinner and the label as one
    // element described by s, rather than announcing them separately.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = s },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Palette.inkMid, strokeWidth = 1.5.dp)
        Text(text = s, color = Palette.inkMid, style = RelayType.meta)
    }
}
