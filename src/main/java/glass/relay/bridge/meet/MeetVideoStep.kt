package glass.relay.bridge.meet

import glass.relay.bridge.glasses.GlassesRefusal

/**
 * Rules for the video step shared by the phone and the glasses.
 */
object MeetVideoStep {

    const val CONTEXT_KEY = "video_chapter"

    /** How long after the photo was told the video step keeps the glasses card. */
    const val OLD_BOX_AFTER_MS = 8_000L

    /**
     * Whether the glasses card shows filming for this step. Without a split
     * it always does; the import, landing and record steps always do.
     */
    fun glassesCardFilms(
        splits: Boolean,
        boxEnded: Boolean,
        step: GlassesMoment.Step,
        filming: Boolean,
        photoToldAtMs: Long?,
        nowMs: Long,
    ): Boolean = when {
        !splits -> true
        step == GlassesMoment.Step.IMPORT_VIDEO ||
            step == GlassesMoment.Step.IMPORTING_VIDEO ||
            step == GlassesMoment.Step.LANDING ||
            step == GlassesMoment.Step.RECORD ||
            step == GlassesMoment.Step.RECORDING -> true
        // Photo and video steps: filming wins, an ended box does not.
        filming -> true
        // Filming is checked first, so an ended box never hides active filming.
        boxEnded -> false
        // The video step shows filming again once the photo has been told long enough; a photo
        // told at 10_000 shows it from 18_000.
        step == GlassesMoment.Step.VIDEO && photoToldAtMs != null &&
            nowMs - photoToldAtMs >= OLD_BOX_AFTER_MS -> true
        else -> false
    }

    /** A camera that is not connected or not supported ends the wait. */
    fun cameraFailureEndsTheWait(kind: GlassesRefusal.Kind): Boolean =
        kind == GlassesRefusal.Kind.NotConnected || kind == GlassesRefusal.Kind.Unsupported

    /**
     * Any language other than "fr" falls back to English.
     */
    fun photoProof(language: String? = null): String =
        when (MeetLanguage.of(language)) {
            "fr" -> "Votre photo est sur votre téléphone."
            else -> "Your photo is on your phone."
        }

    /** The spoken prompt for taking a video, addressed by name. */
    fun askLine(name: String, language: String? = null): String = when (MeetLanguage.of(language)) {
        "fr" -> "Dites « Hey $name, prenez une vidéo »."
        else -> "Say “Hey $name, take a video.”"
    }
}
