/*
 * Renders the pages of the Meet onboarding flow and writes each user choice into RelayPrefs and
 * the app's services. MeetStage picks one page from the stage value. Each page writes its
 * preferences and then calls onChanged, so the caller can work out the next stage. The personality
 * and listening pages advance only when the conversation hub accepts the pick or the wake service
 * starts. PageColumn lays out every page, and refusalString turns an enrolment refusal key into a
 * string resource.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.conversation.TalkPersonality
import glass.relay.bridge.onboarding.MeetAgentStage
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.AgentName
import glass.relay.bridge.wake.EnrolmentRefusal
import glass.relay.bridge.wake.EnrolmentSource
import glass.relay.bridge.wake.WakePermissions

/**
 * Shows the page for the current Meet stage: naming the agent, picking its personality, or turning on listening.
 */
@Composable
internal fun MeetStage(
    stage: MeetAgentStage,
    prefs: RelayPrefs,
    onChanged: () -> Unit,
) {
    // Naming is matched by type because it carries the phrase to show; Personality and Listen
    // carry no data and are matched as plain values.
    when (stage) {
        is MeetAgentStage.Naming -> MeetNaming(stage.phrase, prefs, onChanged)
        MeetAgentStage.Personality -> PersonalityStage(prefs, onChanged)
        MeetAgentStage.Listen -> Listening(prefs, onChanged)
    }
}

/**
 * The personality picker. It follows the conversation hub's [TalkState][glass.relay.bridge.conversation.TalkState]
 * and only records the choice once the hub accepts it.
 */
@Composable
private fun PersonalityStage(prefs: RelayPrefs, onChanged: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one hub reference across recompositions instead of looking it up again each
    // time.
    val hub = remember { RelayApplication.from(context).conversation }
    // Collecting the hub's talk state means the highlighted row follows what the hub actually
    // holds, not just the last tap.
    val talk by hub.talk.collectAsState()

    PageColumn {
        StepHeader(
            Icons.Outlined.TheaterComedy,
            stringResource(R.string.meet_title_personality),
            stringResource(R.string.meet_personality_detail),
        )
        PersonalityPicker(talk.personalities, talk.personality) { id ->
            if (hub.setPersonality(id)) {
                prefs.personalityChosen = true
                onChanged()
            }
        }
    }
}

/**
 * Pick what the agent is called and show the phrase to say before committing to it.
 */
@Composable
fun MeetNaming(
    phrase: String,
    prefs: RelayPrefs,
    onChanged: () -> Unit,
) {
    val app = RelayApplication.from(LocalContext.current)

    PageColumn {
        StepHeader(
            Icons.Outlined.Badge,
            stringResource(R.string.meet_title_enrol),
        )
        // Tapping a chip stores the name as tapped and refreshes the page, but agentNameChosen
        // stays false until Continue is pressed.
        NamePicker(
            names = AgentName.choices(prefs.agentName),
            current = AgentName.display(prefs.agentName),
            onPick = { name ->
                prefs.agentName = name
                onChanged()
            },
        )

        HeroPhrase(phrase)

        PillButton(
            stringResource(R.string.meet_continue),
            true,
            true,
            {
                // Store the displayed form of the name, mark it chosen and let the wake word pick it up.
                prefs.agentName = AgentName.display(prefs.agentName)
                prefs.agentNameChosen = true
                // This runs after both preference writes, so anything it reads from prefs already
                // sees the display-form name and the chosen flag.
                app.wakeWord.enrolmentChanged()
                onChanged()
            },
            "meet.naming.continue",
            ControlKind.SET,
        )
    }
}

/**
 * A row of selectable name chips; the current one (matched ignoring case) is highlighted. Names that the wake word
 * recognises poorly get a warning underneath.
 */
@Composable
fun NamePicker(
    names: List<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    // Chips wrap onto new rows as needed and are centred, with 8dp gaps in both directions.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        names.forEachIndexed { index, name ->
            val chosen = name.equals(current, ignoreCase = true)
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (chosen) Palette.ink else Palette.surface)
                        .tapClickable("meet.name_picker.agent_name_untrained", ControlKind.SET, "name-$index") {
                            onPick(name)
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    name,
                    style = RelayType.button,
                    color = if (chosen) Palette.ground else Palette.ink,
                )
            }
        }
    }

    // The warning is tested against current, not against each chip. It therefore follows the
    // highlighted name and goes away once a name that passes the check is picked.
    if (AgentName.missesAboutHalf(current)) {
        Text(
            stringResource(R.string.agent_name_untrained),
            style = RelayType.body,
            color = Palette.inkMid,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The phrase to say, shown large and centred.
 */
@Composable
fun HeroPhrase(phrase: String) {
    Text(
        stringResource(R.string.meet_phrase, phrase),
        style = RelayType.hero,
        color = Palette.ink,
        textAlign = TextAlign.Center,
        maxLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The last page asks for the permissions that wake listening needs on this OS version, then starts
 * the wake service. Its heading uses the phrase the user will say.
 */
@Composable
private fun Listening(
    prefs: RelayPrefs,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    // The enrolled spoken phrase, or the suggested one for the chosen name.
    val spoken =
        AgentName.spokenWakeWord(prefs.wakeEnrolment?.spoken) ?: AgentName.suggestedPhrase(prefs.agentName)
    // Only advance once the wake service actually started.
    val turnOn = {
        if (RelayCaptureService.startWake(context)) {
            prefs.wakeWordOn = true
            onChanged()
        }
    }
    // The result callback does not look at which permissions were granted. It always calls turnOn,
    // and startWake's return value alone decides whether the flow moves on.
    val ears = rememberTrackedLauncher(
        "picker.permission",
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { turnOn() }

    PageColumn {
        StepHeader(
            Icons.Outlined.Mic,
            stringResource(R.string.meet_title_listen, spoken),
            stringResource(R.string.enrol_say_to_glasses, spoken),
        )

        PillButton(
            stringResource(R.string.meet_turn_on),
            true,
            true,
            {
                // The permission list depends on SDK_INT, and only the ones not yet granted are
                // requested. When none are missing, the service starts straight away without a
                // system dialog.
                val missing = WakePermissions.listening(Build.VERSION.SDK_INT).filterNot { granted(context, it) }
                if (missing.isEmpty()) turnOn() else ears.launch(missing.toTypedArray())
            },
            "meet.listening.turn_on",
            ControlKind.CONSENT,
        )
    }
}

/**
 * Fills the screen and scrolls vertically, so tall pages stay reachable on small displays.
 * Children are spaced 24dp apart and aligned to the start edge.
 */
@Composable
fun PageColumn(content: @Composable () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * True only when the permission check returns PERMISSION_GRANTED; any other result counts as
 * missing.
 */
private fun granted(
    context: Context,
    permission: String,
) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Maps a refusal's string key to its string resource; a key without a resource throws.
 */
fun refusalString(
    refusal: EnrolmentRefusal,
    source: EnrolmentSource,
): Int =
    when (refusal.key(source)) {
        "enrol_engine_unavailable" -> R.string.enrol_engine_unavailable
        "enrol_not_heard" -> R.string.enrol_not_heard

        "enrol_fault_too_short" -> R.string.enrol_fault_too_short
        "enrol_fault_too_long" -> R.string.enrol_fault_too_long
        "enrol_fault_too_quiet" -> R.string.enrol_fault_too_quiet
        "enrol_fault_clipped" -> R.string.enrol_fault_clipped
        "enrol_fault_nothing" -> R.string.enrol_fault_nothing

        "enrol_fault_too_quiet_glasses" -> R.string.enrol_fault_too_quiet_glasses
        "enrol_fault_clipped_glasses" -> R.string.enrol_fault_clipped_glasses
        "enrol_fault_nothing_glasses" -> R.string.enrol_fault_nothing_glasses

        "enrol_not_reproducible" -> R.string.enrol_not_reproducible
        else -> error("no string for ${refusal.key(source)}")
    }

/** The personalities the box offers, one row each; the one in effect is marked. */
@Composable
fun PersonalityPicker(
    personalities: List<TalkPersonality>,
    current: String,
    onPick: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows follow the order of the hub's list. Unlike NamePicker, chosen compares ids exactly,
        // including letter case.
        personalities.forEach { personality ->
            val chosen = personality.id == current
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (chosen) Palette.ink else Palette.surface)
                    .tapClickable("meet.personality", ControlKind.SET, personality.id) { onPick(personality.id) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(personality.boxName, style = RelayType.rowTitle, color = if (chosen) Palette.ground else Palette.ink)
                // A personality with an empty pitch shows only its name, so rows can differ in
                // height.
                if (personality.boxPitch.isNotEmpty()) {
                    Text(personality.boxPitch, style = RelayType.meta, color = if (chosen) Palette.ground else Palette.inkMid)
                }
            }
        }
    }
}
