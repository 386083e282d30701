package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.bridge.computers.ComputerJoinWatch
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.onboarding.ComputerQuestion
import glass.relay.bridge.onboarding.DesktopDownloads
import glass.relay.bridge.steer.ControlKind

/**
 * The computer setup page's content for the stage the join watch is in:
 * a silent computer, or a computer that answered with its questions.
 */
private class SetupComputerStageContent(
    private val question: MutableState<ComputerQuestion?>,
    private val email: String?,
    private val downloads: State<DesktopDownloads?>,
    private val command: JoinCommand?,
    private val usingCommand: MutableState<Boolean>,
    private val onSkip: () -> Unit,
    private val onAnswered: () -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke(stage: ComputerJoinWatch.Stage) {
    // Only the NotAnswering and Command stages draw anything; every other stage leaves the column
    // untouched.
    when (stage) {
        is ComputerJoinWatch.Stage.NotAnswering -> {
          // Works out what is missing from the stage's computer and the current downloads, and is
          // recomputed on each recomposition.
          val silent = ComputerJoinWatch.silent(stage.computer, downloads.value)
          TrackError("onboarding.computer_silent")
          /** Offers the download for what is missing, when it has one. */
          silent.getNameKey?.let { nameKey ->
            DesktopDownloadButton(
              email,
              stringResource(R.string.setup_computer_get, stringResource(setupBeatString(nameKey))),
              downloads.value
            )
          }
          // The foot line shows whether or not a download button was offered above it.
          Text(
            stringResource(setupBeatString(silent.footLineKey)),
            color = Palette.inkMid,
            style = RelayType.body,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
          )
          // Skip is always shown on this stage, so the user can move on from a silent computer
          // even when no download exists.
          PillButton(
            stringResource(R.string.setup_computer_skip),
            primary = false,
            true,
            onClick = onSkip,
            id = "onboarding.computer.skip_silent",
            kind = ControlKind.GO
          )
        }
        ComputerJoinWatch.Stage.Command -> {
          // The foot writes the user's choice back into the caller's question state, so the choice
          // outlives recomposition.
          ComputerQuestionFoot(
            question.value,
            email,
            downloads.value,
            { question.value = it },
            onAnswered
          )
          /** Lets the user switch between the desktop app and the join command. */
          command?.let {
            // The label names the other option: while the command is in use it offers the app, and
            // the reverse.
            SetupLink(
              stringResource(
                if (usingCommand.value) R.string.setup_desktop_app_instead
                else R.string.setup_desktop_command_instead
              ),
              "onboarding.computer.show_command",
              ControlKind.SET
            ) { usingCommand.value = !usingCommand.value }
          }
        }
        else -> {}
      }
  }
}
