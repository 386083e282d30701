/*
 * Answers the steering engine's questions from live app state and carries out its actions on the
 * app's own screens. Questions about what is on screen read the shared screen stack from
 * AppEvents, the conversation hub's state, Telemetry, resources and prefs. Actions go to the shell
 * hold, OutputViewer, SteerOverlayState, SteerNote and SteerPictureTaker. The nested Main object
 * runs the engine's tasks on the main looper.
 */
package glass.relay.app.steer

import android.app.KeyguardManager
import android.os.Handler
import android.os.Looper
import android.view.View
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.conversation.ConversationHub
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.telemetry.Telemetry
import glass.relay.app.viewer.OutputViewer
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.openlink.OpenLinkRules
import glass.relay.bridge.shell.ShellActs
import glass.relay.bridge.shell.ShellSheet
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.steer.ScreenControls
import glass.relay.bridge.steer.SteerAnswerer
import glass.relay.bridge.steer.SteerChip
import glass.relay.bridge.steer.SteerControls
import glass.relay.bridge.steer.SteerDecision
import glass.relay.bridge.steer.SteerPicture
import glass.relay.bridge.steer.SteerPictureError
import glass.relay.bridge.steer.SteerPlace
import glass.relay.bridge.steer.SteerRoute
import glass.relay.bridge.steer.SteerScene
import glass.relay.bridge.voice.VoiceCallState

/** Answers the steering questions from the app's live state, and acts on the app's own screens. */
class SteerGlue(private val app: RelayApplication) : SteerAnswerer.Hand {
    /**
     * Read from the application on every access rather than kept, so each answer sees the hub the
     * application currently holds.
     */
    private val hub: ConversationHub get() = app.conversation

    override fun scene(nowMs: Long): SteerScene {
        val stack = AppEvents.shared.screensInFront
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        // The scene counts as unlocked when no KeyguardManager is available. Setup depends on the
        // screen stack and on whether a first-conversation request is pending.
        return SteerScene(
            front = Telemetry.isForeground(),
            locked = keyguard != null && keyguard.isKeyguardLocked,
            setup = OpenLinkRules.setupOnScreen(stack, FirstConversationLauncher.request.value != null),
            interrupt = interrupt(),
            top = stack.lastOrNull(),
        )
    }

    /** The name of the sheet that interrupts steering, if one is up. */
    private fun interrupt(): String? {
        val state = hub.state.value
        // Builds the sheet that would cover the shell from the hub's state, with voice always
        // passed as false. SteerDecision then weighs that sheet's name, or null when there is no
        // sheet, against the screen stack.
        return SteerDecision.interrupt(
            sheet = ShellSheet.of(
                hasApprovals = state.approvals.isNotEmpty(),
                secret = state.secret != null,
                number = state.number != null,
                voice = false,
                drawn = hub.life.value.drawn != null,
            )?.let(ShellActs::sheetName),
            stack = AppEvents.shared.screensInFront,
        )
    }

    override fun stack(): List<String> = AppEvents.shared.screensInFront

    override fun leftAtMs(): Long? = SteerFront.leftAtMs

    override fun language(): String? =
        app.resources.configuration.locales.let { locales -> MeetLanguage.of((0 until locales.size()).map { locales[it] }) }

    override fun tab(): String? =
        // Setup is a screen without a tab.
        if (scene(0).setup) null else hub.shell.current.selected.name.lowercase()

    /** Looks the string resource up by name; `null` when there is none. */
    override fun title(resource: String): String? {
        val id = app.resources.getIdentifier(resource, "string", app.packageName)
        // getIdentifier returns 0 when no string of that name exists in this package.
        return if (id != 0) app.getString(id) else null
    }

    override fun listing(top: String?): ScreenControls.Listing {
        // One screen read serves both what is shown and what each control is called.
        val screen = SteerScreenReader.read()
        val controls = SteerControls.snapshot()
        return ScreenControls.read(
            controls = controls,
            top = top,
            unknown = screen.unknown,
            shown = { screen.shown(it) },
            label = { SteerSeam.label(it) ?: screen.words(it) },
            window = null,
            rtl = app.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
        )
    }

    /**
     * The listing is not used; the screen is read again, so the text may differ from the screen
     * the listing came from.
     */
    override fun text(listing: ScreenControls.Listing): List<String> = SteerScreenReader.read().text

    override fun steeringOn(): Boolean = RelayPrefs(app).steerOn

    override fun open(place: SteerPlace) {
        // A shown voice session is minimised first, so the place being opened is not left behind
        // it.
        if (hub.voice.value.session.shown) hub.minimiseVoice()
        when (place) {
            is SteerPlace.Shell -> hub.shell.update { it.go(place.goal) }
            is SteerPlace.Viewer -> OutputViewer.openOutput(place.output, place.version?.toIntOrNull())
        }
    }

    override fun notify(route: SteerRoute, title: String?, done: (Boolean) -> Unit) {
        done(SteerNote.post(app, route, title))
    }

    override fun ring(entry: ScreenControls.Entry, pressing: Boolean) {
        val control = entry.control
        // The control's window, when it is a view.
        val anchor = (control?.let { SteerSeam.window(it) } as? View)
        SteerOverlayState.ring(entry.bounds, anchor, pressing, top = AppEvents.shared.currentScreen)
        // Focus is moved only for entries that carry an id.
        entry.id?.let { SteerScreenReader.focus(it, entry.bounds, anchor) }
    }

    override fun clearRing() = SteerOverlayState.clearRing()

    override fun chip(chip: SteerChip) = SteerOverlayState.chip(chip)

    override fun press(entry: ScreenControls.Entry) {
        // Does nothing when the entry has no control or the control has no press action.
        entry.control?.press?.let { press -> AppEvents.shared.byRelay { press() } }
    }

    override fun picture(done: (SteerPicture?, SteerPictureError?) -> Unit) =
        SteerPictureTaker.take(
            activity = Telemetry.activity,
            // The bounds of the text fields on screen.
            fields = SteerControls.snapshot().filter { it.kind == ControlKind.FIELD }.mapNotNull { it.bounds },
            ink = SteerOverlayState.inkArgb,
            done = done,
        )

    override fun touchedAtMs(): Long? = SteerFront.touchedAtMs

    /** Runs tasks on the main thread. */
    object Main : SteerAnswerer.Main {
        private val handler = Handler(Looper.getMainLooper())

        // Runs at once when already on the main thread.
        override fun post(task: () -> Unit) {
            // A task run inline here runs ahead of any tasks already queued on the handler.
            if (Looper.myLooper() == Looper.getMainLooper()) task() else handler.post(task)
        }

        override fun later(ms: Long, task: () -> Unit) {
            // Always queued, even when called on the main thread.
            handler.postDelayed(task, ms)
        }
    }
}
