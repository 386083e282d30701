package glass.relay.bridge.computers

import java.time.ZoneId
import java.util.Locale

/**
 * Learning as shown to the owner. A command the owner has just sent stands
 * in for the Mac's answer on the switches until the Mac answers; a fault is
 * shown either on the learning switch or on the screen row.
 */
data class ComputerLearningShown(
    val learning: ComputerLearning,
    val pending: ComputerLearnCommand? = null,
    val fault: LearningFault? = null,
    /** Whether the fault concerns screen reading. */
    val faultIsScreens: Boolean = false,
) {
    /** The fault on the learning switch, unless the screen row carries it. */
    val switchFault: LearningFault? get() = if (screenCarriesFault) null else fault

    /** The fault on the screen row, when it is a screen fault and the row is shown. */
    val screenFault: LearningFault? get() = if (screenCarriesFault) fault else null

    /**
     * This uses screenRow() with its default time, zone and locale; only the row's type matters
     * here. A screen fault on a hidden or silent row falls back to the learning switch.
     */
    private val screenCarriesFault: Boolean
        get() = fault != null && faultIsScreens && screenRow() is ComputerLearningScreenRow.Shown

    /** A pending switch value wins over the reported one. */
    val switchOn: Boolean get() = pending?.switchValue ?: learning.enabled

    /** A pending exclusion list applies at once. */
    val exclusions: ComputerLearningExclusions
        get() = (pending as? ComputerLearnCommand.Exclude)?.list ?: learning.exclude

    /**
     * The state line: asking while a command other than a screen switch
     * waits, else the learning's own state line.
     */
    fun stateLine(
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): LearningLine {
        // A pending screen switch leaves this line alone; it shows as asking on the screen row
        // instead.
        if (pending != null && pending.screenSwitchValue == null)
            return LearningLine(LearningLine.Kind.Working, LearningWord.Asking)
        return learning.stateLine(now, zone, locale)
    }

    /** The screen row beside the learning switch. */
    fun screenRow(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): ComputerLearningScreenRow {
        // switchOn includes a pending value, so switching learning off hides the row at once.
        if (!switchOn || !learning.offersList) return ComputerLearningScreenRow.Hidden
        // Silent only arises while learning is on and offers a list but the Mac has sent no
        // screen.
        val screen = learning.screen ?: return ComputerLearningScreenRow.Silent
        // A pending screen switch is drawn here as asking.
        pending?.screenSwitchValue?.let {
            // The pending value stands in for screen.enabled until the Mac answers.
            return ComputerLearningScreenRow.Shown(it, LearningLine(LearningLine.Kind.Working, LearningWord.Asking))
        }
        return ComputerLearningScreenRow.Shown(screen.enabled, screen.stateLine(learning, now, zone, locale))
    }
}
