/*
 * Picks what the computer setup step shows inside an animated content transition: the join command
 * line when guided and a command exists, otherwise the desktop download view. SetupComputerBody
 * builds the holder from the command, email and downloads state, then invokes it with its scope
 * and the guided flag.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.onboarding.DesktopApp
import glass.relay.bridge.onboarding.DesktopDownloads

/** The command or the download, whichever [guided] picks, inside the computer step's cross-fade. */
@Composable
internal fun AnimatedContentScope.SetupComputerBody(command: JoinCommand?, email: String, downloads: State<DesktopDownloads?>, guided: Boolean) =
    SetupComputerContent(command, email, downloads)(this, guided)

private class SetupComputerContent(
    private val command: JoinCommand?,
    private val email: String,
    private val downloads: State<DesktopDownloads?>,
) {

    @Composable
    internal operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        guided: Boolean,
    ) = animatedContentScope.run {
        // A guided flow without a command yet falls back to the download view.
        if (guided && command != null) {
            JoinLine(command = command, sent = true, recipient = DesktopApp.signInEmail(email))
        } else {
            // Reading downloads.value here ties recomposition to that state. A null value is
            // passed straight through.
            DesktopDownload(
                email = email,
                downloads = downloads.value,
                showEmail = false,
            )
        }
    }
}
