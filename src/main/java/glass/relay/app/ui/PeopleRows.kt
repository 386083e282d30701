package glass.relay.app.ui

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.automirrored.outlined.CallMissed
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.people.CallItem
import glass.relay.bridge.people.Deal
import glass.relay.bridge.people.LineSentence
import glass.relay.bridge.people.PeopleGlyph
import glass.relay.bridge.people.PersonRow
import glass.relay.bridge.people.Stage
import glass.relay.bridge.people.Temperature
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.CoroutineScope

/*
 * The rows and words the People screens share: a row of one fact or action, a person's line, the
 * search field, and the words for calls, stages and temperatures.
 */

/**
 * A People row: glyph, [title], an optional second [line] and a [trailing] value. A non-null
 * [onClick] makes it the steer control [id] of [kind] ([item] tells apart rows sharing one id).
 */
@Composable
fun PeopleRow(
    icon: ImageVector,
    title: String,
    line: String? = null,
    trailing: String? = null,
    id: String,
    kind: ControlKind,
    item: String? = null,
    onClick: (() -> Unit)?,
) {
    val tap = if (onClick != null) {
        Modifier.tapClickable(id, kind, item, role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).then(tap).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.ink)
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.ink, style = RelayType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!line.isNullOrEmpty()) {
                Text(line, color = Palette.inkMid, style = RelayType.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (trailing != null) Text(trailing, color = Palette.inkMid, style = RelayType.meta)
    }
}

/**
 * A person in a list: the name, their title and company, and a mark when they are [known] in
 * person. Tapping is the steer control [id] of [kind] for [item].
 */
@Composable
fun PersonLine(
    name: String,
    line: String,
    known: Boolean,
    id: String,
    kind: ControlKind,
    item: String?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tapClickable(id, kind, item, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).background(Palette.lift, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(initial(name), color = Palette.ink, style = RelayType.rowTitle)
        }
        Column(Modifier.weight(1f)) {
            Text(name, color = Palette.ink, style = RelayType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (line.isNotEmpty()) {
                Text(line, color = Palette.inkMid, style = RelayType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (known) Icon(Icons.Outlined.Verified, stringResource(R.string.people_known), Modifier.size(18.dp), tint = Palette.inkMid)
    }
}

/** The first letter of a name, or a dash. */
private fun initial(name: String): String =
    name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "—"

/** One person in the book, as a lazy row's content. */
internal fun PersonRowContent(row: PersonRow, onPerson: (String) -> Unit): @Composable () -> Unit =
    { PersonItemContent(row, onPerson)() }

/** The effect run when the last loaded row shows: ask for the next page. */
internal fun LoadMoreEffect(onMore: () -> Unit): suspend CoroutineScope.() -> Unit = { onMore() }

/** The People search field: typing changes [query], the keyboard's search submits, the cross clears. */
@Composable
internal fun PeopleSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        singleLine = true,
        textStyle = RelayType.body,
        leadingIcon = { Icon(Icons.Outlined.Search, null, tint = Palette.inkMid) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                Box(
                    Modifier
                        .size(44.dp)
                        .tapClickable("people.search.clear", ControlKind.FIELD, role = Role.Button, onClick = onClear),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Close, stringResource(R.string.contacts_clear), tint = Palette.inkMid)
                }
            }
        },
        placeholder = { Text(stringResource(R.string.contacts_search), color = Palette.inkDim) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Palette.ink,
            unfocusedTextColor = Palette.ink,
            focusedBorderColor = Palette.inkMid,
            unfocusedBorderColor = Palette.line,
            cursorColor = Palette.ink,
        ),
    )
}

/** A sentence the screen says back: plain, dimmed, or marked as a fault. */
@Composable
internal fun Said(line: String, fault: Boolean = false, dim: Boolean = false) {
    Text(
        line,
        modifier = Modifier.padding(vertical = 4.dp),
        color = if (fault) Palette.ink else if (dim) Palette.inkDim else Palette.inkMid,
        style = RelayType.body,
    )
}

/** The glyph for a People mark. */
internal fun peopleGlyph(glyph: PeopleGlyph): ImageVector = when (glyph) {
    PeopleGlyph.CALL_IN -> Icons.AutoMirrored.Outlined.CallReceived
    PeopleGlyph.CALL_OUT -> Icons.AutoMirrored.Outlined.CallMade
    PeopleGlyph.MISSED_CALL -> Icons.AutoMirrored.Outlined.CallMissed
    PeopleGlyph.VOICEMAIL -> Icons.Outlined.Voicemail
    PeopleGlyph.TEXT -> Icons.AutoMirrored.Outlined.Message
    PeopleGlyph.EMAIL -> Icons.Outlined.Email
    PeopleGlyph.GLASSES -> Glyph.glasses
    PeopleGlyph.DM -> Icons.AutoMirrored.Outlined.Chat
    PeopleGlyph.CLOCK -> Icons.Outlined.Schedule
    PeopleGlyph.PEOPLE -> Icons.Outlined.People
}

/** When something happened, relative to now, in minutes at the finest. */
internal fun peopleWhen(at: Long): String =
    DateUtils.getRelativeTimeSpanString(
        at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()

/** Who a call was with. */
internal fun callTitle(call: CallItem): String = when (val title = call.title) {
    is CallItem.Title.Text -> title.value
    CallItem.Title.RelayCalledYou -> "Relay called you"
}

/** What happened on a call. */
internal fun callWord(call: CallItem): String = when (call.word) {
    CallItem.Word.VOICEMAIL -> "Voicemail"
    CallItem.Word.MISSED -> "Missed"
    CallItem.Word.RANG_THROUGH -> "Rang through"
    CallItem.Word.PUT_THROUGH -> "Put through"
    CallItem.Word.TOOK_A_MESSAGE -> "Took a message"
    CallItem.Word.DECLINED -> "Declined"
    CallItem.Word.SCREENED -> "Screened"
    CallItem.Word.YOU_CALLED -> "You called"
    CallItem.Word.CALLED_FOR_YOU -> "Called for you"
    CallItem.Word.PUT_YOU_THROUGH -> "Put you through"
    CallItem.Word.CALLED_YOU -> "Called you"
    CallItem.Word.OTHER -> "Call"
}

/** One call in a log: who, what happened and when, and how long. */
@Composable
internal fun CallRowContent(call: CallItem, onCall: (CallItem) -> Unit) {
    PeopleRow(
        peopleGlyph(call.glyph), callTitle(call),
        callWord(call) + " \u00b7 " + peopleWhen(call.startedAt), call.duration,
        id = "people.call", kind = ControlKind.GO, item = call.id,
    ) { onCall(call) }
}

/** A pipeline stage's name. */
internal fun stageName(wire: String): String = when (Stage.of(wire)) {
    Stage.NEW -> "New"
    Stage.CONTACTED -> "Contacted"
    Stage.TALKING -> "Talking"
    Stage.DEMO -> "Demo"
    Stage.CUSTOMER -> "Customer"
    Stage.LOST -> "Lost"
    null -> wire
}

/** A lead temperature's name; empty for none. */
internal fun tempName(wire: String): String = when (Temperature.of(wire)) {
    Temperature.WARM -> "Warm"
    Temperature.COLD -> "Cold"
    null -> wire
}

/** A lead's line: temperature, stage, deal and next step, the blank ones left out. */
internal fun leadLine(temp: String, stage: String, deal: Deal?, nextStep: String): String =
    listOf(tempName(temp), stageName(stage), deal?.spelled().orEmpty(), nextStep.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" \u00b7 ")

/** The words for a line answer. */
internal fun lineSentence(sentence: LineSentence): Int = when (sentence) {
    LineSentence.NUMBER_READY -> R.string.line_s_number_ready
    LineSentence.NUMBER_RELEASED -> R.string.line_s_released
    LineSentence.PHONE_WILL_RING -> R.string.line_s_will_ring
    LineSentence.SET_UP_AI_FIRST -> R.string.line_s_set_up_first
    LineSentence.NEEDS_CLOUD -> R.string.line_s_needs_cloud
    LineSentence.ALREADY_HAVE_NUMBER -> R.string.line_s_have_number
    LineSentence.ALREADY_BUYING -> R.string.line_s_buying
    LineSentence.ADD_PHONE_FIRST -> R.string.line_s_add_phone
    LineSentence.NONE_AVAILABLE -> R.string.line_s_none_available
    LineSentence.NUMBERS_PAUSED -> R.string.line_s_numbers_paused
    LineSentence.GET_NUMBER_FIRST -> R.string.line_s_get_number_first
    LineSentence.CANT_CALL_NUMBER -> R.string.line_s_cant_call
    LineSentence.TOO_MANY_CALLS -> R.string.line_s_too_many
    LineSentence.CALL_ENDED -> R.string.line_s_call_ended
    LineSentence.ALREADY_ANSWERED -> R.string.line_s_already
    LineSentence.COULDNT_SAVE -> R.string.line_s_couldnt_save
    LineSentence.SIGN_IN_FIRST -> R.string.line_s_sign_in
    LineSentence.NOT_SET_UP -> R.string.line_s_not_set_up
    LineSentence.SOMETHING_WENT_WRONG -> R.string.line_s_wrong
}

/** The same, as an extension, for callers that read it off the sentence. */
@JvmName("lineSentenceOf")
internal fun LineSentence.lineSentence(): Int = lineSentence(this)
