package glass.relay.bridge.glasses

import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetLanguage
import glass.relay.bridge.meet.MeetVideoStep

/**
 * The press the meet waits for: a tap on the temple button for the photo, or a
 * spoken ask for the video.
 */
enum class TemplePress {

    /** A press of the button on the right temple. */
    TAP,

    /** A spoken ask. */
    SAY;

    /** The words, in the given [language]; null for [SAY] when voice films are off. */
    fun line(name: String, voiceFilms: Boolean, language: String? = null): String? = when (this) {
        TAP -> tapLine(name, language)
        // With voice films off, SAY has no line, so the video card shows nothing.
        SAY -> if (voiceFilms) MeetVideoStep.askLine(name, language) else null
    }

    companion object {

        /** The press the meet is waiting on now, derived from the step and the phases. */
        fun awaited(step: GlassesMoment.Step, photo: GlassesBLEPhoto.Phase, hold: GlassesHoldVideo.Phase): TemplePress? =
            when (step) {
                // Missed awaits a tap just like Waiting does. Every other photo phase awaits
                // nothing.
                GlassesMoment.Step.PHOTO -> if (photo == GlassesBLEPhoto.Phase.Waiting || photo == GlassesBLEPhoto.Phase.Missed) TAP else null
                // The ask is awaited only while the hold video is Idle. Once it leaves Idle, no
                // press is awaited.
                GlassesMoment.Step.VIDEO -> if (hold == GlassesHoldVideo.Phase.Idle) SAY else null
                else -> null
            }

        /**
         * Idle stands in for the hold phase because only the VIDEO branch reads it.
         */
        fun awaitsTap(step: GlassesMoment.Step, photo: GlassesBLEPhoto.Phase): Boolean =
            awaited(step, photo, GlassesHoldVideo.Phase.Idle) == TAP

        /** The card's wait line when the temple button is what it waits for. */
        fun tapLine(name: String, language: String? = null): String =
            if (MeetLanguage.of(language) == "fr") "Appuyez sur le bouton de la branche droite, ou dites simplement « Hey $name, prenez une photo »."
            else "Press the button on the right temple, or just say “Hey $name, take a photo”."

        /** The photo leg's card line: the photo phase's line, else the temple wait if a tap is awaited. */
        fun photoLine(step: GlassesMoment.Step, photo: GlassesBLEPhoto.Phase, name: String, language: String? = null): String? {
            // IMPORT_PHOTO still shows the phase line, but awaited gives null there, so it never
            // falls back to the tap line.
            if (step != GlassesMoment.Step.PHOTO && step != GlassesMoment.Step.IMPORT_PHOTO) return null
            // The photo phase's own line wins. The tap line shows only when the phase has none.
            return GlassesBLEPhoto.line(photo, language) ?: if (awaitsTap(step, photo)) tapLine(name, language) else null
        }

        /** The temple card line for the current step, or null where there is none. */
        fun cardLine(step: GlassesMoment.Step,
                     photo: GlassesBLEPhoto.Phase,
                     hold: GlassesHoldVideo.Phase,
                     problem: String?, name: String, voiceFilms: Boolean,
                     films: Boolean = true,
                     language: String? = null): String? {
            val tap = awaited(step, photo, hold)
            return when (step) {
                GlassesMoment.Step.PHOTO, GlassesMoment.Step.IMPORT_PHOTO ->
                    GlassesBLEPhoto.line(photo, language) ?: tap?.line(name, voiceFilms, language)
                // The no-video problem is prefixed to the ask. Any other problem replaces it. If
                // the ask line is null, the card shows nothing, even with a problem set.
                GlassesMoment.Step.VIDEO ->
                    if (!films || tap == null) null
                    else tap.line(name, voiceFilms, language)?.let { line ->
                        if (problem == "meet_glasses_no_video") "${GlassesMoment.noVideoLine(language)} $line"
                        else problem ?: line
                    }
                else -> null
            }
        }
    }
}
