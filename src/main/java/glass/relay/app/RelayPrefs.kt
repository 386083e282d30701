package glass.relay.app

import android.content.Context
import glass.relay.bridge.CapturePreferences
import glass.relay.bridge.RelayCaptureService
import glass.relay.bridge.design.AppearanceChoice
import glass.relay.bridge.glasses.GlassesAddress
import glass.relay.bridge.onboarding.MeetWhenReady
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.onboarding.SetupAgain
import glass.relay.bridge.onboarding.SetupReplay
import glass.relay.bridge.people.ContactChoice
import glass.relay.bridge.wake.AgentName
import glass.relay.bridge.wake.WakeEnrolmentRecord

/**
 * The handful of values that should survive the service dying and the app being reopened.
 */
class RelayPrefs(context: Context) {

    /**
     * The application context is used so this object holds no Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("relay", Context.MODE_PRIVATE)

    /**
     * Whether capture consent has been given. Stored in [CapturePreferences] rather than in this store.
     */
    var consentGiven: Boolean
        get() = capture.consentGranted
        set(value) {
            // Only granting consent notifies the service. Setting it to false just stores the
            // value.
            capture.consentGranted = value

            // Let the capture service know once consent has been granted.
            if (value) RelayCaptureService.consentChanged()
        }

    /** The answer to whether contacts may be read. See [ContactChoice]. */
    var contactsChoice: ContactChoice
        get() = ContactChoice.decode(prefs.getString(KEY_CONTACTS_CHOICE, null))
        set(value) {
            val encoded = value.encode()
            val edit = prefs.edit()

            // An encode() result of null clears the key, so the getter passes null to decode.
            if (encoded == null) edit.remove(KEY_CONTACTS_CHOICE) else edit.putString(KEY_CONTACTS_CHOICE, encoded)

            edit.apply()
        }

    /** Whether the battery prompt has been shown. */
    var batteryPromptSeen: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_PROMPT, false)
        set(value) {
            prefs.edit().putBoolean(KEY_BATTERY_PROMPT, value).apply()
        }

    /**
     * Whether to listen for the wake word. Stored in [CapturePreferences], where the notice's Stop
     * listening clears it too.
     */
    var wakeWordOn: Boolean
        get() = capture.wakeWanted
        set(value) {
            capture.wakeWanted = value
        }

    /** Whether the opening has been finished. */
    var welcomed: Boolean
        get() = prefs.getBoolean(KEY_WELCOMED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_WELCOMED, value).apply()
        }

    /**
     * Whether the phone is used on its own, without glasses. Cleared when a pair is chosen.
     */
    var phoneOnly: Boolean
        get() = prefs.getBoolean("onboarding.phoneOnly", false)
        set(value) {
            // The glassesName setter writes this same literal key. Both must change together.
            prefs.edit().putBoolean("onboarding.phoneOnly", value).apply()
        }

    /**
     * Use the phone's own microphone to talk to the companion. Cleared when a pair is chosen.
     */
    var talkOnThisPhone: Boolean
        get() = prefs.getBoolean("relay.phoneMicrophone", false)
        set(value) {
            // The glassesName setter writes this same literal key. Both must change together.
            prefs.edit().putBoolean("relay.phoneMicrophone", value).apply()
        }

    /**
     * The glasses this install will talk to, by name. Blank names read as null.
     */
    var glassesName: String?
        get() = prefs.getString(KEY_GLASSES_NAME, null)?.takeUnless(String::isBlank)
        set(value) {
            // Drop the stored address unless it still belongs to the new name.
            val edit = prefs.edit()

            // This reads the raw stored name, not the blank-filtered getter. The edit is not
            // applied yet, so this still sees the previous name.
            if (!GlassesAddress.keeps(prefs.getString(KEY_GLASSES_NAME, null), value)) {
                edit.remove(KEY_GLASSES_ADDRESS)
            }

            // A blank name is removed rather than stored, which matches the getter reading blanks
            // as null.
            if (value.isNullOrBlank()) edit.remove(KEY_GLASSES_NAME) else edit.putString(KEY_GLASSES_NAME, value)

            // Choosing a pair turns off phone-only mode.
            if (!value.isNullOrBlank()) edit.putBoolean("onboarding.phoneOnly", false)

            // Choosing a pair also turns off the phone microphone.
            if (!value.isNullOrBlank()) edit.putBoolean("relay.phoneMicrophone", false)

            // One apply, so the name, any address removal and both mode flags land together.
            edit.apply()
        }

    /**
     * The address of the paired glasses, normalised by [GlassesAddress].
     *
     * May be dropped when the name changes — see the glassesName setter.
     */
    var glassesAddress: String?
        get() = prefs.getString(KEY_GLASSES_ADDRESS, null)?.let { GlassesAddress.normal(it) }
        set(value) {
            prefs.edit().apply {
                // A value that normal() rejects is removed instead of stored. The getter
                // normalises again on read.
                val held = GlassesAddress.normal(value)
                if (held == null) remove(KEY_GLASSES_ADDRESS) else putString(KEY_GLASSES_ADDRESS, held)
            }.apply()
        }

    /**
     * Records the pair they chose.
     *
     * A null [address] leaves the stored address as it is.
     */
    fun choosePair(name: String, address: String?) {
        // The name goes first because its setter may drop the stored address. Setting the address
        // afterwards means a new address is never removed by that check.
        glassesName = name

        // A null address keeps only what the name setter left in place. If the name changed and
        // keeps returned false, no address is stored.
        if (address != null) glassesAddress = address
    }

    var computerOffered: Boolean
        get() = prefs.getBoolean("onboarding.computerOffered", false)
        set(value) {
            prefs.edit().putBoolean("onboarding.computerOffered", value).apply()
        }

    var computerAnswer: String?
        get() = prefs.getString("onboarding.computerAnswer", null)
        set(value) {
            // Passing null to putString acts like remove, so the getter reads null again.
            prefs.edit().putString("onboarding.computerAnswer", value).apply()
        }

    /** The onboarding beats already seen; stored as a set, so order and duplicates are not kept. */
    var beatsSeen: List<String>
        get() = prefs.getStringSet("onboarding.beatsSeen", null)?.toList() ?: emptyList()
        set(value) {
            // toSet() drops duplicates and order. For example, ["a", "b", "a"] reads back as two
            // entries in any order.
            prefs.edit().putStringSet("onboarding.beatsSeen", value.toSet()).apply()
        }

    /** When waiting to meet the agent began, or 0. See [MeetWhenReady]. */
    var meetWaitingSince: Long
        get() = prefs.getLong("onboarding.meet.waitingSince", 0L)
        set(value) {
            prefs.edit().putLong("onboarding.meet.waitingSince", value).apply()
        }

    /** Whether the ready notification has already been shown. */
    var meetReadyNotified: Boolean
        get() = prefs.getBoolean("onboarding.meet.readyNotified", false)
        set(value) {
            prefs.edit().putBoolean("onboarding.meet.readyNotified", value).apply()
        }

    /** Whether this is an intentional second pass through setup. */
    var replayingSetup: Boolean
        get() = prefs.getBoolean("onboarding.replay", false)
        set(value) {
            prefs.edit().putBoolean("onboarding.replay", value).apply()
        }

    var replayGlasses: Boolean
        get() = prefs.getBoolean("onboarding.replay.glasses", false)
        set(value) {
            prefs.edit().putBoolean("onboarding.replay.glasses", value).apply()
        }

    /**
     * Starts setup again: clears [SetupAgain.CLEARED_KEYS] and writes [SetupAgain.SET].
     */
    fun startSetupAgain() {
        val edit = prefs.edit()

        // All removals and writes share one editor and one apply. Other readers never see a
        // half-reset setup.
        SetupAgain.CLEARED_KEYS.forEach(edit::remove)

        SetupAgain.SET.forEach { (key, value) -> edit.putBoolean(key, value) }

        edit.apply()
    }

    /**
     * Replays setup: clears [SetupReplay.CLEARED_KEYS] and writes [SetupReplay.SET].
     */
    fun startSetupReplay() {
        val edit = prefs.edit()

        // All removals and writes share one editor and one apply, as in startSetupAgain.
        SetupReplay.CLEARED_KEYS.forEach(edit::remove)

        SetupReplay.SET.forEach { (key, value) -> edit.putBoolean(key, value) }

        edit.apply()
    }

    /** Ends a second pass through setup. */
    fun finishSetupAgain() {
        // With both keys removed, replayingSetup and replayGlasses read as their default, false.
        prefs.edit().remove("onboarding.replay").remove("onboarding.replay.glasses").apply()
    }

    /** Whether the number card has been put away. */
    var numberCardPutAway: Boolean
        get() = prefs.getBoolean("number.cardPutAway", false)
        set(value) {
            prefs.edit().putBoolean("number.cardPutAway", value).apply()
        }

    /** Forgets the wait for meeting the agent by removing [MeetWhenReady.KEPT_KEYS]. */
    fun forgetMeetWait() {
        val edit = prefs.edit()

        // Every key goes in one apply, so the wait is forgotten as a whole.
        MeetWhenReady.KEPT_KEYS.forEach(edit::remove)

        edit.apply()
    }

    var meetSwitchSetAside: Boolean
        get() = prefs.getBoolean(KEY_MEET_SWITCH_ASIDE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_MEET_SWITCH_ASIDE, value).apply()
        }

    var installMailed: Boolean
        get() = prefs.getBoolean(KEY_INSTALL_MAILED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_INSTALL_MAILED, value).apply()
        }

    var appearance: AppearanceChoice
        get() = AppearanceChoice.of(prefs.getString("appearance.choice", null))
        set(value) {
            prefs.edit().putString("appearance.choice", value.stored).apply()
        }

    /** Where onboarding leads; null when nothing has been stored. */
    var home: OnboardingHome?
        get() = OnboardingHome.of(prefs.getString(KEY_HOME, null))
        set(value) {
            prefs.edit().apply {
                // A null value removes the key, so the getter returns OnboardingHome.of(null).
                if (value == null) remove(KEY_HOME) else putString(KEY_HOME, value.raw)
            }.apply()
        }

    /**
     * Whether THIS device has met the agent.
     *
     * DEFAULTS TO FALSE.
     */
    var hasMetAgent: Boolean
        get() = prefs.getBoolean(KEY_MET, false)
        set(value) {
            prefs.edit().putBoolean(KEY_MET, value).apply()
        }

    /** Quiet mode. Off by default. */
    var quiet: Boolean
        get() = prefs.getBoolean(KEY_QUIET, false)
        set(value) {
            prefs.edit().putBoolean(KEY_QUIET, value).apply()
        }

    /** Whether answers are played out loud through the phone's speaker. Off by default. */
    var answersOnSpeaker: Boolean
        get() = prefs.getBoolean("answers.onSpeaker", false)
        set(value) {
            prefs.edit().putBoolean("answers.onSpeaker", value).apply()
        }

    /** Whether steering is on. On by default. */
    var steerOn: Boolean
        get() = prefs.getBoolean("steer.on", true)
        set(value) {
            prefs.edit().putBoolean("steer.on", value).apply()
        }

    /** On by default; stored under the echo-cancellation key. */
    var talkOver: Boolean
        get() = prefs.getBoolean("relay.debug.echoCancellation", true)
        set(value) {
            // The key name and the property name differ. Renaming the key would reset every
            // install to the default true.
            prefs.edit().putBoolean("relay.debug.echoCancellation", value).apply()
        }

    /** Whether answers are kept. Off by default. */
    var keepAnswers: Boolean
        get() = prefs.getBoolean("answers.keep", false)
        set(value) {
            prefs.edit().putBoolean("answers.keep", value).apply()
        }

    /** Whether the attach picker's first-use explainer has been seen. */
    var attachExplained: Boolean
        get() = prefs.getBoolean("chat.attach.explained", false)
        set(value) {
            prefs.edit().putBoolean("chat.attach.explained", value).apply()
        }

    /** What the agent is called. */
    var agentName: String?
        get() = prefs.getString("agent.name", null)
        set(value) {
            prefs.edit().apply {
                // A null value removes the key, so the getter returns null again.
                if (value == null) remove("agent.name") else putString("agent.name", value)
            }.apply()
        }

    /** How the agent came by his name. */
    var agentNameSource: String?
        get() = prefs.getString("agent.name.source", null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove("agent.name.source") else putString("agent.name.source", value)
            }.apply()
        }

    /** Whether they gave the agent his name. */
    var agentNameChosen: Boolean
        get() = prefs.getBoolean("agent.name.chosen", false)
        set(value) {
            prefs.edit().putBoolean("agent.name.chosen", value).apply()
        }

    /**
     * Replaces the agent's name with its [AgentName.successor], keeping the old name under "agent.name.retired".
     *
     * Returns the new name, or null when there is no successor and nothing was changed.
     */
    fun retireUntrainedName(): String? {
        val current = agentName
        // With no successor this returns before any write, so nothing changes.
        val successor = AgentName.successor(current, wakeEnrolment?.spoken) ?: return null

        // If current is null, putString with null acts as remove. The retired key is then cleared
        // rather than set.
        prefs.edit()
            .putString("agent.name.retired", current)
            .putString("agent.name", successor)
            .apply()

        return successor
    }

    /** The recorded wake-word enrolment, or null when there is none. */
    var wakeEnrolment: WakeEnrolmentRecord?
        get() = WakeEnrolmentRecord.decode(prefs.getString(KEY_WAKE_ENROLMENT, null))
        set(value) {
            prefs.edit().apply {
                // A null value removes the key, so decode receives null.
                if (value == null) remove(KEY_WAKE_ENROLMENT) else putString(KEY_WAKE_ENROLMENT, value.encode())
            }.apply()
        }

    /** Whether a personality has been chosen for the agent. */
    var personalityChosen: Boolean
        get() = prefs.getBoolean("agent.personality.chosen", false)
        set(value) {
            prefs.edit().putBoolean("agent.personality.chosen", value).apply()
        }

    /** The permissions that have been asked for. */
    var permissionsAsked: Set<String>
        get() = prefs.getStringSet(KEY_PERMISSIONS_ASKED, emptySet()) ?: emptySet()
        set(value) {
            // Pass a new set rather than a changed copy of one read earlier. The set returned by
            // getStringSet must not be modified.
            prefs.edit().putStringSet(KEY_PERMISSIONS_ASKED, value).apply()
        }

    /** The recorded answers to permission requests. */
    var permissionAnswers: Set<String>
        get() = prefs.getStringSet("permissions.answers", emptySet()) ?: emptySet()
        set(value) {
            // Pass a new set rather than a changed copy of one read earlier. The set returned by
            // getStringSet must not be modified.
            prefs.edit().putStringSet("permissions.answers", value).apply()
        }

    /**
     * This is initialised during construction. Accessors run only afterwards, so consentGiven
     * always finds it set.
     */
    private val capture = CapturePreferences(context)

    private companion object {
        // These strings are the names on disk. Changing one orphans the stored value, and the
        // getter falls back to its default.
        const val KEY_WELCOMED = "onboarding.welcomed"
        const val KEY_GLASSES_NAME = "glasses.name"
        const val KEY_GLASSES_ADDRESS = "glasses.deviceId"
        const val KEY_BATTERY_PROMPT = "battery_prompt_seen"
        const val KEY_MEET_SWITCH_ASIDE = "onboarding.meetSwitchSetAside"
        const val KEY_INSTALL_MAILED = "onboarding.installMailed"
        const val KEY_HOME = "onboarding.home"
        const val KEY_MET = "onboarding.met"
        const val KEY_QUIET = "relay.quiet"
        const val KEY_CONTACTS_CHOICE = "people.contactsChoice"
        const val KEY_PERMISSIONS_ASKED = "permissions.asked"
        const val KEY_WAKE_ENROLMENT = "wake.enrolment"
    }
}
