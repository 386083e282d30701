/*
 * Two Compose settings pages that read live state from the application's conversation hub (and,
 * for sound, its room volume control) through lifecycle-aware flow collection, and write changes
 * back by handing hub setters to toggle rows as callbacks. The sound page also keeps a locally
 * held count of kept answers that it refreshes by hand, because that count is read by a call
 * rather than collected from a flow. The translate page keeps the chosen language for the other
 * side in local state and passes it to the hub alongside each on/off toggle. A private header
 * helper styles the section titles used on both pages.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.voice.SpeakerRefusal
import glass.relay.bridge.voice.TranslateLanguages
import glass.relay.bridge.voice.TranslationNotice

/**
 * Sound settings: where answers play, automatic room volume, and keeping
 * spoken answers on the phone.
 */
@Composable
fun SoundPage() {
    val context = LocalContext.current
    // The hub and room volume lookups are wrapped in remember so they resolve once per composition
    // entry rather than on every recomposition.
    val hub = remember { RelayApplication.from(context).conversation }
    val onSpeaker by hub.answersOnSpeaker.collectAsStateWithLifecycle()
    val keeping by hub.keepingAnswers.collectAsStateWithLifecycle()
    val refusal by hub.speakerRefusal.collectAsStateWithLifecycle()
    val roomVolume = remember { RelayApplication.from(context).roomVolume }
    val roomOffered by roomVolume.offered.collectAsStateWithLifecycle()
    val autoVolume by roomVolume.auto.collectAsStateWithLifecycle()
    // Starts at zero, so the first frame shows no recordings until the effect below has read the
    // real count.
    var kept by remember { mutableIntStateOf(0) }
    // Re-read the count when the page opens and whenever keeping is toggled,
    // rather than on every recomposition.
    LaunchedEffect(keeping) { kept = hub.keptAnswerCount() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        Group {
            ToggleRow(
                Icons.Outlined.PhoneAndroid,
                stringResource(R.string.sound_phone_speaker),
                onSpeaker, "sound.phone_speaker", ControlKind.SET,
                stringResource(R.string.sound_phone_speaker_hint),
                onChange = hub::setAnswersOnSpeaker,
            )
            // The automatic volume toggle appears only while the room volume control reports it is
            // offered. Its state is still collected when the toggle is hidden.
            if (roomOffered) {
                ToggleRow(
                    Icons.AutoMirrored.Outlined.VolumeUp,
                    stringResource(R.string.sound_room_volume),
                    autoVolume, "sound.room_volume", ControlKind.SET,
                    stringResource(R.string.sound_room_volume_hint),
                    onChange = roomVolume::setAuto,
                )
            }
            // Any non-null refusal shows a message. CostTheMicrophone has its own text, and every
            // other refusal value falls back to the hold text.
            refusal?.let { why ->
                Text(
                    stringResource(
                        if (why == SpeakerRefusal.CostTheMicrophone) R.string.sound_refusal_cost
                        else R.string.sound_refusal_hold,
                    ),
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Palette.live, style = RelayType.body,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            GroupHeader(stringResource(R.string.sound_for_filming))
            Group {
                ToggleRow(
                    Icons.Outlined.SaveAlt,
                    stringResource(R.string.sound_save_answers),
                    keeping, "sound.save_answers", ControlKind.SET,
                    stringResource(R.string.sound_save_answers_hint),
                    onChange = hub::setKeepingAnswers,
                )
                // The saved count row shows only while keeping is on. The delete row also needs at
                // least one kept answer, so an empty store never offers a delete.
                if (keeping) {
                    SettingsRow(
                        Icons.Outlined.Folder,
                        stringResource(R.string.sound_saved),
                        pluralStringResource(R.plurals.sound_recordings, kept, kept),
                    )
                    // The count is read again right after clearing, because the effect above
                    // reruns only when keeping changes. Without this read, the saved row would
                    // keep showing the old number.
                    if (kept > 0) {
                        SettingsRow(
                            Icons.Outlined.Delete,
                            stringResource(R.string.sound_delete),
                            "sound.clear_kept", ControlKind.DELETE,
                            onClick = {
                                hub.clearKeptAnswers()
                                kept = hub.keptAnswerCount()
                            },
                            chevron = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Translation settings: switching it on or off, the other side's language
 * when two-way is possible, and the time left.
 */
@Composable
fun TranslatePage() {
    val context = LocalContext.current
    val hub = remember { RelayApplication.from(context).conversation }
    val voice by hub.voice.collectAsStateWithLifecycle()
    // A fresh snapshot of the translation state on each recomposition. The local theirs choice
    // below is seeded from it only once and is not re-synced when the hub's value changes later.
    val line = voice.translation

    // "" means just listening, not two-way.
    var theirs by remember { mutableStateOf(line.theirs) }
    // Names are matched to TranslateLanguages.offered by position, so entry i must name the code
    // at index i.
    val names = stringArrayResource(R.array.translate_language_names)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        Group {
            // The toggle sends the new on/off value together with the current local theirs choice.
            // The row is marked live only while translation is on and the voice state reports it
            // is actively translating.
            ToggleRow(
                Icons.Outlined.Translate,
                stringResource(R.string.settings_translate),
                checked = line.isOn,
                tag = "translate.on",
                kind = ControlKind.CONSENT,
                hint = stringResource(
                    when {
                        // Off takes priority. When translation is on, the hint is the two-way text
                        // if the line is two-way, and the one-way text otherwise.
                        !line.isOn -> R.string.translate_hint_off
                        line.isTwoWay -> R.string.translate_hint_two_way
                        else -> R.string.translate_hint_one_way
                    },
                ),
                live = line.isOn && voice.translating,
                onChange = { hub.setTranslating(it, theirs) },
            )
            // A degraded line with an empty reason shows no text at all.
            if (line.isDegraded && line.why.isNotEmpty()) {
                Text(
                    line.why,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Palette.live,
                    style = RelayType.body,
                )
            }
            voice.notice?.let { notice ->
                Text(
                    stringResource(
                        when (notice) {
                            TranslationNotice.CannotReachTheRoom -> R.string.translate_notice_room
                            TranslationNotice.CannotHearTheRoom -> R.string.translate_notice_mic
                            TranslationNotice.MicrophoneClosed -> R.string.translate_notice_closed
                        },
                    ),
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Palette.live,
                    style = RelayType.body,
                )
            }
            // The countdown shows only when an end time exists and translation is on. A stale end
            // time left over while translation is off is ignored.
            line.untilMs?.takeIf { line.isOn }?.let { until ->
                // Ticks the remaining time down.
                var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Keyed on the end time, so a new end time restarts the ticker. The endless loop
                // stops when the row leaves composition and its coroutine is cancelled.
                LaunchedEffect(until) {
                    while (true) {
                        nowMs = System.currentTimeMillis()
                        kotlinx.coroutines.delay(1_000)
                    }
                }
                // Integer division drops partial seconds, and a time already past clamps to zero.
                // For example, 125400 ms left gives 125 s, shown as "2:05", and a negative
                // difference shows "0:00".
                val left = ((until - nowMs) / 1000).coerceAtLeast(0)
                SettingsRow(
                    Icons.Outlined.Timer,
                    stringResource(R.string.translate_ends),
                    "%d:%02d".format(left / 60, left % 60),
                )
            }
        }

        // The language picker appears only when the line can go two-way. Otherwise a fixed,
        // non-interactive explanation row is shown.
        if (line.canTwoWay) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GroupHeader(stringResource(R.string.translate_who))
                Group {
                    // Falls back to the language code where no name is given.
                    val items = buildList {
                        // The empty code is placed first and labelled as just listening, matching
                        // the empty value that theirs uses for one-way.
                        add("" to stringResource(R.string.translate_just_listening))
                        TranslateLanguages.offered.forEachIndexed { i, code ->
                            add(code to names.getOrElse(i) { code })
                        }
                    }
                    var open by remember { mutableStateOf(false) }
                    Box {
                        // If theirs matches no entry, the value is null. Clicks open the menu only
                        // while translation is off, which locks the language while a session runs.
                        SettingsRow(
                            Icons.Outlined.Language,
                            stringResource(R.string.translate_their_language),
                            value = items.firstOrNull { it.first == theirs }?.second,
                            kind = ControlKind.SET,
                            id = "translate.their_language",
                            onClick = if (!line.isOn) ({ open = true }) else null,
                            chevron = false,
                        )
                        // The menu is anchored inside the Box with the row, so it opens against
                        // the row's end edge.
                        DropdownMenu(
                            expanded = open,
                            onDismissRequest = { open = false },
                            modifier = Modifier.align(Alignment.CenterEnd),
                            containerColor = Palette.raised,
                        ) {
                            // Choosing an item only changes the local theirs value and closes the
                            // menu. The hub receives the choice with the next toggle of
                            // translation.
                            items.forEach { (code, name) ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            name,
                                            color = Palette.ink,
                                            style = RelayType.body,
                                        )
                                    },
                                    onClick = {
                                        theirs = code
                                        open = false
                                    },
                                )
                            }
                        }
                    }
                }
                // While translation is on, the footer switches to the locked wording, matching the
                // row's disabled click.
                Text(
                    stringResource(
                        if (line.isOn) R.string.translate_footer_locked else R.string.translate_footer,
                    ),
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GroupHeader(stringResource(R.string.translate_one_direction))
                Group {
                    // This row has no value or click handler and only states that both ways are
                    // unavailable.
                    SettingsRow(Icons.Outlined.Language, stringResource(R.string.translate_both_ways))
                }
            }
        }

        Group {
            // A fixed informational row with no action, shown regardless of the translation state.
            SettingsRow(
                Icons.AutoMirrored.Outlined.VolumeUp,
                stringResource(R.string.translate_hears_you),
            )
        }
    }
}

/**
 * Section title placed above a Group on both pages, indented to line up with the rows below it.
 */
@Composable
private fun GroupHeader(text: String) = Text(
    text,
    Modifier.padding(horizontal = 16.dp),
    color = Palette.inkMid,
    style = RelayType.meta,
)
