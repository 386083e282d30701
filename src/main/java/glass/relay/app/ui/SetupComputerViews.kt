/*
 * Provides the onboarding views that get the desktop app onto the owner's computer: the join
 * command to copy, a download line with a button that mails or shares the link, and the question
 * of which computer the owner uses. ComputerQuestionFoot keeps no question state of its own. It
 * renders the ComputerQuestion it is given and reports every new value through onQuestion,
 * including the value that arrives after a link send finishes in the background. String keys
 * chosen by DesktopApp and ComputerAnswer become resource ids through setupBeatString, which
 * throws on any key it does not list.
 */
package glass.relay.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.bridge.account.UrlConnectionTransport
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.onboarding.ComputerAnswer
import glass.relay.bridge.onboarding.ComputerLink
import glass.relay.bridge.onboarding.ComputerQuestion
import glass.relay.bridge.onboarding.DesktopApp
import glass.relay.bridge.onboarding.DesktopDownloads
import glass.relay.bridge.steer.ControlKind
import java.util.Locale
import kotlinx.coroutines.launch

/** The join command to paste on a computer, with a copy button; once [sent], says where it went. */
@Composable
fun JoinLine(command: JoinCommand, sent: Boolean = false, recipient: String? = null) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            command.line,
            style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
            color = Palette.ink,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.surface).padding(12.dp),
        )
        // Copy places the exact command line on the clipboard under the label "join". If no
        // clipboard service comes back, the tap does nothing.
        PillButton(
            stringResource(R.string.pinned_copy),
            onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("join", command.line))
            },
            id = "onboarding.computer.copy_command",
            kind = ControlKind.SET,
        )
        // The sent line needs both the flag and a recipient; sent with a null recipient shows
        // nothing.
        if (sent && recipient != null) {
            Text(stringResource(R.string.setup_computer_link_sent, recipient), style = RelayType.meta, color = Palette.inkMid)
        }
    }
}

/** How to get the desktop app: the line for [email], and the button that mails or shares the link. */
@Composable
fun DesktopDownload(email: String, downloads: DesktopDownloads?, showEmail: Boolean = true) {
    // With showEmail false the address is kept out of the text, but the raw email still decides
    // the button below. A hidden address can therefore still produce the mail button.
    val shownEmail = if (showEmail) email else null
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The key returned depends on whether an address is shown, and only in that case is the
        // address passed as a format argument.
        val key = DesktopApp.lineKey(shownEmail)
        Text(
            if (shownEmail != null) stringResource(setupBeatString(key), shownEmail) else stringResource(setupBeatString(key)),
            style = RelayType.body,
            color = Palette.inkMid,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // A non-null signInEmail result selects the email label, and anything else selects the
        // share label. DesktopDownloadButton applies the same test to choose between a mail intent
        // and a share intent, so the label and the action agree.
        val button = if (DesktopApp.signInEmail(email) != null) DesktopApp.EMAIL_BUTTON_KEY else DesktopApp.SHARE_BUTTON_KEY
        DesktopDownloadButton(email, stringResource(setupBeatString(button)), downloads)
    }
}

/**
 * Sends the desktop app's link from the phone: a mail to [email] when there is one, a share
 * otherwise, with the sign-in step and what the builds don't cover yet.
 */
@Composable
fun DesktopDownloadButton(email: String?, label: String, downloads: DesktopDownloads?) {
    val context = LocalContext.current
    // to is the checked address the mail goes to. When it is null, the button shares instead of
    // mailing.
    val to = DesktopApp.signInEmail(email)
    // Every string is resolved here during composition, because stringResource cannot be called
    // inside the click lambda.
    val subject = stringResource(setupBeatString(DesktopApp.MAIL_SUBJECT_KEY))
    val lead = stringResource(setupBeatString(DesktopApp.MAIL_LEAD_KEY))
    val signInKey = DesktopApp.mailSignInKey(email)
    // The key is chosen from the raw email, while the format argument is the checked address. The
    // argument is therefore supplied only when signInEmail returned one.
    val signIn = if (to != null) stringResource(setupBeatString(signInKey), to) else stringResource(setupBeatString(signInKey))
    // Unknown downloads are treated as DesktopDownloads.KNOWN. When noticeKey returns null, no
    // notice string exists and mailBody receives null.
    val notice = DesktopApp.noticeKey(downloads ?: DesktopDownloads.KNOWN)?.let { stringResource(setupBeatString(it)) }
    PillButton(
        label,
        primary = true,
        onClick = {
            val body = DesktopApp.mailBody(lead, signIn, notice)
            val intent = if (to != null) {
                // SENDTO with a mailto URI narrows the chooser to mail handlers. The address is
                // percent-encoded before it is placed in the URI.
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)))
            } else {
                // Without an address, a plain-text ACTION_SEND lets any app take the link; subject
                // and body are added to either intent. The chooser is launched with a new-task
                // flag inside runCatching, so a launch failure leaves the tap silent.
                Intent(Intent.ACTION_SEND).setType("text/plain")
            }.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
            runCatching { context.startActivity(Intent.createChooser(intent, label).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        },
        id = "onboarding.computer.send_app",
        kind = ControlKind.SEND,
    )
}

/**
 * "Which computer do you use?": one pill an answer. An answer with a computer mails its link
 * ([ComputerLink]); once the link went out, or when there is no computer, [onAnswered] goes on.
 * Where the link could not be sent, the phone's own mail can send it.
 */
@Composable
fun ComputerQuestionFoot(
    question: ComputerQuestion?,
    email: String?,
    downloads: DesktopDownloads?,
    onQuestion: (ComputerQuestion) -> Unit,
    onAnswered: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // RelayPrefs is created once for this composition and receives the chosen answer's wire value
    // on every tap.
    val prefs = remember { RelayPrefs(context) }
    // A null question is drawn as a fresh ComputerQuestion, so the step starts from that value's
    // initial flags.
    val shown = question ?: ComputerQuestion()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Once a link has gone out, sentTo names where it went. The four flags below each control
        // one part independently, so several parts can show at once.
        shown.sentTo?.let { to ->
            Text(stringResource(R.string.setup_computer_link_sent, to), style = RelayType.body, color = Palette.inkMid)
        }
        if (shown.continues) {
            PillButton(stringResource(R.string.setup_continue), primary = true, onClick = onAnswered, id = "onboarding.computer.continue", kind = ControlKind.GO)
        }
        if (shown.offersPhoneMail) {
            DesktopDownloadButton(email, stringResource(setupBeatString(DesktopApp.EMAIL_BUTTON_KEY)), downloads)
        }
        if (shown.asks) {
            Text(stringResource(setupBeatString(ComputerAnswer.QUESTION_KEY)), style = RelayType.rowTitle, color = Palette.ink)
            // One pill is drawn for each ComputerAnswer entry. takesTaps can disable them all
            // while asks keeps them visible. On a tap, the answer is journaled, saved to prefs and
            // passed on as next before anything is sent.
            for (answer in ComputerAnswer.entries) {
                PillButton(
                    stringResource(setupBeatString(answer.titleKey)),
                    enabled = shown.takesTaps,
                    onClick = {
                        val (next, act) = shown.answer(answer)
                        AppJournal.shared.record(ComputerQuestion.journalAnswer(answer, System.currentTimeMillis()))
                        prefs.computerAnswer = answer.wire
                        onQuestion(next)
                        when (act) {
                            is ComputerQuestion.Act.SendLink -> scope.launch {
                                // The send runs in the composition's coroutine scope, so it is
                                // cancelled if this view leaves the composition before the send
                                // completes.
                                val app = RelayApplication.from(context)
                                // The account's authorization is passed as a function reference
                                // rather than a value. The device's language code goes along with
                                // the chosen answer.
                                val outcome = ComputerLink.send(UrlConnectionTransport(), app.account::authorization, act.answer, Locale.getDefault().language)
                                AppJournal.shared.record(ComputerQuestion.journalLink(outcome, System.currentTimeMillis()))
                                // landed is applied to next, the value captured at tap time, and
                                // combines it with the send outcome and the email to give the
                                // question's following state.
                                onQuestion(next.landed(outcome, email))
                            }
                            // EndForGood moves on at once without sending anything. Ignored does
                            // nothing beyond the onQuestion call already made.
                            ComputerQuestion.Act.EndForGood -> onAnswered()
                            ComputerQuestion.Act.Ignored -> Unit
                        }
                    },
                    id = "onboarding.computer.answer",
                    kind = ControlKind.ANSWER,
                )
            }
        }
    }
}

/** Maps a computer-step string key to its string resource. An unknown key is an error. */
internal fun setupBeatString(key: String): Int = when (key) {
    "setup_computer_question" -> R.string.setup_computer_question
    "setup_computer_answer_mac" -> R.string.setup_computer_answer_mac
    "setup_computer_answer_windows" -> R.string.setup_computer_answer_windows
    "setup_computer_answer_none" -> R.string.setup_computer_answer_none
    "setup_computer_skip_line" -> R.string.setup_computer_skip_line
    "setup_desktop_name" -> R.string.setup_desktop_name
    "setup_desktop_name_mac" -> R.string.setup_desktop_name_mac
    "setup_desktop_name_windows" -> R.string.setup_desktop_name_windows
    "setup_desktop_name_none" -> R.string.setup_desktop_name_none
    "setup_desktop_notice_mac" -> R.string.setup_desktop_notice_mac
    "setup_desktop_notice_windows" -> R.string.setup_desktop_notice_windows
    "setup_desktop_notice_none" -> R.string.setup_desktop_notice_none
    "setup_desktop_line" -> R.string.setup_desktop_line
    "setup_desktop_line_email" -> R.string.setup_desktop_line_email
    "setup_desktop_email" -> R.string.setup_desktop_email
    "setup_desktop_share" -> R.string.setup_desktop_share
    "setup_desktop_mail_subject" -> R.string.setup_desktop_mail_subject
    "setup_desktop_mail_lead" -> R.string.setup_desktop_mail_lead
    "setup_desktop_mail_sign_in" -> R.string.setup_desktop_mail_sign_in
    "setup_desktop_mail_sign_in_email" -> R.string.setup_desktop_mail_sign_in_email
    else -> error("no string for $key")
}
