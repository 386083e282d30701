/*
 * Compose pieces for a conversation screen: a dialog where a reaction is typed, and a centred
 * heading that separates days. The picker keeps the field's text in remembered state and checks
 * every edit with Reaction.typed. As soon as an edit is accepted, the string that call returns
 * goes straight to onPick. DayDivider gets its words from dayLabelText, which uses string
 * resources for today and yesterday and builds a date pattern that suits the locale for any other
 * day.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import glass.relay.app.R
import glass.relay.bridge.conversation.ConversationDay
import glass.relay.bridge.conversation.DayLabel
import glass.relay.bridge.conversation.Reaction
import java.time.format.DateTimeFormatter

/** Dialog with a free-text field; typed text that [Reaction.typed] accepts is passed to [onPick]. */
@Composable
internal fun EmojiPicker(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Holds every edit, rejected ones included, so the field shows exactly what was typed; it
    // starts empty each time the picker enters composition.
    var typed by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Read here in composable scope, because the semantics block below is not composable and
    // cannot call stringResource.
    val fieldDescription = stringResource(R.string.conversation_emoji)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier.clip(RoundedCornerShape(24.dp))
                    .background(Palette.raised)
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                stringResource(R.string.conversation_any_emoji),
                color = Palette.ink,
                style = RelayType.rowTitle
            )
            // onPick is called on every edit that Reaction.typed accepts, so further typing after
            // a match can call it again unless the caller closes the dialog.
            androidx.compose.foundation.text.BasicTextField(
                value = typed,
                onValueChange = { value ->
                    typed = value
                    Reaction.typed(value)?.let(onPick)
                },
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Palette.lift)
                        .padding(12.dp)
                        .focusRequester(focus)
                        .semantics { contentDescription = fieldDescription },
                textStyle = RelayType.title.copy(color = Palette.ink, textAlign = TextAlign.Center),
                singleLine = true,
                cursorBrush = SolidColor(Palette.ink)
            )
        }
        // Inside the dialog's own composition, which starts only once its window is attached, so
        // the field has attached the requester when this runs and focus lands on it as it opens.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}

@Composable
internal fun DayDivider(day: ConversationDay) {
    // dayLabelText reads resources and configuration, so it has to be called from composition like
    // this.
    val text = dayLabelText(day.label)
    // The heading semantics let screen-reader users move from one day to the next.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().semantics { heading() },
        color = Palette.inkMid,
        textAlign = TextAlign.Center,
        style = RelayType.meta
    )
}

/** A day's words: today, yesterday or the date, the year only when not this one. */
@Composable
internal fun dayLabelText(label: DayLabel): String =
    when (label) {
            DayLabel.Today -> stringResource(R.string.conversation_today)
            DayLabel.Yesterday -> stringResource(R.string.conversation_yesterday)
            is DayLabel.Date -> {
                // Uses the first locale in the configuration for both the skeleton and the
                // formatter, so field order and month and weekday names agree.
                val locale = LocalConfiguration.current.locales[0]
                // The year is only shown for dates outside the current year.
                val pattern =
                    DateFormat.getBestDateTimePattern(locale, if (label.sameYear) "EEEEdMMMM" else "EEEEdMMMMy")
                // getBestDateTimePattern puts the skeleton's fields into the locale's order; for
                // US English "EEEEdMMMM" becomes a pattern like "EEEE, MMMM d", giving "Tuesday,
                // March 5".
                label.date.format(DateTimeFormatter.ofPattern(pattern, locale))
            }
        }
