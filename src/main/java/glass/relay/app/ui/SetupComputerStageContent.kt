package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.bridge.onboarding.OnboardingStep
import kotlinx.coroutines.delay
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
          val silent = ComputerJoinWatch.silent(stage.computer, downloads.value ?: DesktopDownloads.KNOWN)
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

/**
 * Setup's computer step: watches for a computer to join the account while it shows the way to
 * join one (the desktop app, or the join command) and asks which computer there is. A computer
 * that joins goes on through [onJoined]; skipping, or having none, through [onSkip].
 */
@Composable
fun SetupComputerStage(onJoined: () -> Unit, onSkip: () -> Unit) {
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    val book by app.yourAI.computers.collectAsState()
    val directory by app.yourAI.connectors.collectAsState()
    val downloads = DesktopDownloadsList.latest.collectAsState()
    val command = remember { JoinCommand.of(app.boxes.boxId) }
    val email = app.account.email
    // The computers known as the step opens; the one that joins is a newcomer.
    val watch = remember { ComputerJoinWatch(book.computers.takeIf { book.listed }) }
    val question = remember { mutableStateOf<ComputerQuestion?>(null) }
    val usingCommand = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { DesktopDownloadsList.read() }
    LaunchedEffect(Unit) {
        while (true) {
            app.yourAI.askComputers()
            delay(ComputerJoinWatch.ASK_EVERY_IN_SETUP_MS)
        }
    }
    val stage = remember(book, directory) {
        watch.computers(book.computers)
        watch.stage(directory.machines)
    }
    LaunchedEffect(stage) { if (stage is ComputerJoinWatch.Stage.Joined) onJoined() }
    StepPage(OnboardingStep.AddComputer) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (stage == ComputerJoinWatch.Stage.Command) {
                AnimatedContent(usingCommand.value, label = "computer-way") { guided ->
                    SetupComputerBody(command, email.orEmpty(), downloads, guided)
                }
            }
            with(SetupComputerStageContent(question, email, downloads, command, usingCommand, onSkip, onAnswered = onSkip)) {
                invoke(stage)
            }
        }
    }
}
