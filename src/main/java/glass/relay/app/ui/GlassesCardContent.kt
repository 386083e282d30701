/*
 * Renders the body of the glasses card as a callable object whose invoke reads a set of observed
 * states: the moment, photo phase, hold video, glasses status and board. The output has two
 * stacked parts, both driven by one snapshot of the moment. The top part picks the first match
 * among the day glimpse, an import spinner, a stopped-copy problem row, or the pairing row with a
 * step-specific line. The bottom part adds the step's action, such as the record pill, recording
 * notice, filming row or import pill. Recording is gated by consent through the shared consenting
 * flag.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.glasses.AIGlassesStatus
import glass.relay.bridge.glasses.GlassesBLEPhoto
import glass.relay.bridge.glasses.GlassesHoldVideo
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.glasses.TemplePress
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.GlassesMoment.Step.IMPORTING_PHOTO
import glass.relay.bridge.meet.GlassesMoment.Step.IMPORTING_VIDEO
import glass.relay.bridge.meet.GlassesMoment.Step.IMPORT_PHOTO
import glass.relay.bridge.meet.GlassesMoment.Step.IMPORT_VIDEO
import glass.relay.bridge.meet.GlassesMoment.Step.LANDING
import glass.relay.bridge.meet.GlassesMoment.Step.PHOTO
import glass.relay.bridge.meet.GlassesMoment.Step.RECORD
import glass.relay.bridge.meet.GlassesMoment.Step.RECORDING
import glass.relay.bridge.meet.GlassesMoment.Step.VIDEO
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFacts
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.meet.MeetVideoStep
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.AgentName

/** Content inside the glasses card: day glimpse, import progress or problem, pairing row, and the step's action. */
private class GlassesCardContent(
    private val prefs: RelayPrefs,
    private val facts: MeetFacts,
    private val model: FirstConversationModel,
    private val app: RelayApplication,
    private val films: Boolean,
    private val voiceFilms: Boolean,
    private val language: String,
    private val importNow: () -> Unit,
    private val moment: State<GlassesMoment>,
    private val photo: State<GlassesBLEPhoto.Phase>,
    private val hold: State<GlassesHoldVideo>,
    private val status: State<AIGlassesStatus>,
    private val board: State<MeetBoard>,
    private val startRecording: () -> Unit,
    private val consenting: MutableState<Boolean>,
) {
    /**
     * Reads moment.value once into m, so the status area and the action area below agree on the
     * same step within a single composition.
     */
    @Composable operator fun invoke() {
        // The saved preference name wins over the facts' display name. Both may be null, and the
        // result is passed to shownName as is.
        val appSays = prefs.glassesName ?: facts.glasses?.displayName
        val glassesName = GlassesModel.shownName(appSays)
        val day = model.glimpse.collectAsState()
        val landed = model.glimpseLanded.collectAsState()
        val m = moment.value
        // Branch order sets priority: the day glimpse beats an active import, which beats a
        // problem. The glimpse is only shown once its flow has produced a non-null value, which is
        // what makes the !! below hold.
        if (m.showsDay && day.value != null) {
            DayGlimpseView(
                glimpse = day.value!!,
                all = landed.value,
                album = app.imports.album,
            )
        } else if (m.isImporting()) {
            // The 44dp minimum height and the 28dp leading box match the problem row, so the
            // spinner and the error icon occupy the same slot and the text stays aligned.
            Row(
                modifier = Modifier.heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                    // The 20dp spinner sits centred inside the 28dp box, and its 2dp stroke keeps
                    // it light next to the body text.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Palette.inkMid,
                        strokeWidth = 2.dp,
                    )
                }
                // A fixed copying message. Progress figures are not shown, only the indeterminate
                // spinner.
                Text(
                    text = stringResource(R.string.meet_glasses_copying),
                    modifier = Modifier.padding(start = 12.dp),
                    color = Palette.ink,
                    style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                )
            }
        } else if (m.problem != null && (
                m.step == PHOTO ||
                m.step == VIDEO ||
                m.offersImport
            )
        ) {
            // Problem during photo, video or import — show it plainly.
            Row(
                modifier = Modifier.heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                    // The icon has no content description because the text beside it carries the
                    // meaning, and both are tinted with Palette.live.
                    Icon(
                        Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Palette.live,
                    )
                }
                Text(
                    text = stringResource(R.string.meet_glasses_copy_stopped),
                    modifier = Modifier.padding(start = 12.dp),
                    color = Palette.live,
                    style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                )
            }
        } else {
            // Builds the text handed to the pairing row. A null result means the row gets no step
            // line, which is the case for every step not listed here.
            val line = when (m.step) {
                // Returns null when the app does not film or filming is already under way, since
                // the filming row below covers that case. Otherwise cardLine is used, and if it
                // returns null the fixed film hint is used only when filmHintKey is non-null. The
                // key's value itself is never read.
                VIDEO ->
                    if (!films || hold.value.isFilming) null
                    else (TemplePress.cardLine(
                        m.step,
                        photo.value,
                        hold.value.phase,
                        m.problem,
                        AgentName.display(prefs.agentName),
                        voiceFilms = voiceFilms,
                        films = films,
                        language = language,
                    )
                        ?: GlassesMoment.filmHintKey(voiceFilms)?.let {
                            stringResource(R.string.meet_glasses_film_hint)
                        })
                // Unlike VIDEO, which uses the language field, this line takes the device's
                // configured locales. They are copied in order into a List, so the first locale
                // stays first, before MeetLanguage.of chooses from them.
                PHOTO, IMPORT_PHOTO ->
                    TemplePress.photoLine(
                        m.step,
                        photo.value,
                        AgentName.display(prefs.agentName),
                        LocalConfiguration.current.locales
                            .let { locales ->
                                List(locales.size()) { locales[it] }
                            }
                            .let { MeetLanguage.of(it) },
                    )
                IMPORT_VIDEO -> stringResource(R.string.setup_permission_first_import)
                else -> null
            }
            GlassesPairRow(
                name = glassesName,
                connected = status.value.connected,
                shown = line,
            )
            // Adds the photo proof only on VIDEO when the app does not film and the board holds no
            // GLASSES proof yet. The 40dp start padding equals the 28dp icon box plus the 12dp
            // text padding used in the rows above.
            if (m.step == VIDEO && !films && board.value.proof(MeetChapter.GLASSES) == null) {
                Box(modifier = Modifier.padding(start = 40.dp), contentAlignment = Alignment.TopStart) {
                    ProofLine(text = MeetVideoStep.photoProof(language), confident = true)
                }
            }
        }

        // Runs after whichever top branch was drawn, so for example the import pill can appear
        // beneath the problem row.
        when (m.step) {
            RECORD -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    MeetRecordReasons()
                    MeetPill(
                        stringResource(R.string.meet_glasses_record_day),
                        primary = true,
                        id = "meet.glasses.record_day",
                        kind = ControlKind.CONSENT,
                        onClick = remember(prefs, startRecording) {
                            { if (prefs.consentGiven) startRecording() else consenting.value = true }
                        },
                    )
                }
            }
            // While recording there is no control, only a centred confident proof line.
            RECORDING -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                ProofLine(
                    stringResource(R.string.meet_glasses_recording),
                    confident = true,
                )
            }
            // Filming takes precedence over the import pill. When the app does not film and
            // nothing is filming, no action is drawn.
            VIDEO, IMPORT_VIDEO -> when {
                hold.value.isFilming -> FilmingLineRow(hold.value, false, language)
                films -> {
                    // Only affects the pill's look. While an import runs the pill is drawn
                    // unfilled, but onClick is still importNow.
                    val importBusy by app.imports.state.collectAsState()
                    // Any non-null problem switches the label to try again. The same importNow
                    // callback runs either way.
                    val needs = m.problem != null
                    MeetPill(
                        stringResource(
                            if (needs) R.string.meet_try_again else R.string.meet_glasses_import,
                        ),
                        primary = true,
                        filled = !importBusy.running,
                        id = "meet.glasses.import",
                        kind = ControlKind.CONSENT,
                        onClick = importNow,
                    )
                }
                else -> Unit
            }
            // These steps have no action, since their status is shown entirely by the top section.
            IMPORTING_PHOTO, IMPORTING_VIDEO, PHOTO, IMPORT_PHOTO, LANDING -> Unit
        }
    }
}
