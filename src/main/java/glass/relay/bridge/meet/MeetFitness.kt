package glass.relay.bridge.meet

import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.fitness.FitnessFormat
import glass.relay.bridge.fitness.FitnessMacro
import java.util.Locale
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * The fitness chapter's presentation: the card's target bars, the meal breakdown, the offers'
 * doors and the finale's pictures. A meal figure sits beside the target only when both are known.
 */
object MeetFitness {

    /** The dash shown for "not known" — never a fabricated number. */
    const val DASH = "\u2014"

    /** The four macros, in display order. */
    val MACROS = listOf(FitnessMacro.Kcal, FitnessMacro.Protein, FitnessMacro.Carbs, FitnessMacro.Fat)

    /** The chapter's card on the board, or null. */
    fun card(board: MeetBoard): MeetFitnessCard? =
        (board.cards[MeetChapter.FITNESS] as? MeetCard.Fitness)?.card

    /**
     * The aim chip to show chosen: the family's own tap wins; otherwise the card's declared
     * aim; otherwise nothing is chosen.
     */
    fun chosen(card: MeetFitnessCard?, tapped: MeetFitnessAim?): MeetFitnessAim? =
        tapped ?: card?.macros?.aim

    /** The aim tap's action — only while the fitness chapter is current. */
    fun aimAction(aim: MeetFitnessAim, current: MeetChapter?): MeetAction? =
        if (current == MeetChapter.FITNESS) MeetAction.Aim(aim.wire) else null

    /**
     * The target bars — four figures, a dash where a value is absent. Null macros render no
     * bar at all.
     */
    fun targets(
        macros: MeetFitnessMacros?,
        words: MeetFitnessWords,
        locale: java.util.Locale = java.util.Locale.getDefault(),
    ): List<MeetFitnessFigure>? {
        // Null macros mean no bar at all. Known macros with every value absent still give four
        // dashed figures.
        if (macros == null) return null
        return MACROS.map { macro ->
            val value = macros.value(macro)?.let { "${FitnessFormat.whole(it.toDouble(), locale)} ${unit(macro)}" } ?: DASH
            // Target bars never carry progress; only meal figures do.
            MeetFitnessFigure(macro, value, fraction = null, spoken = "${words.macro(macro)}, $value")
        }
    }

    /** The meal breakdown — four figures, target-relative only when a positive target exists. */
    fun meal(
        meal: MeetFitnessMeal,
        targets: MeetFitnessMacros?,
        words: MeetFitnessWords,
        locale: java.util.Locale = java.util.Locale.getDefault(),
    ): List<MeetFitnessFigure> = MACROS.map { macro ->
        val unit = unit(macro)
        val name = words.macro(macro)
        val eaten = meal.value(macro)
        // An unknown eaten amount shows a dash even when the target is known.
        if (eaten == null) {
            MeetFitnessFigure(macro, DASH, fraction = null, spoken = "$name, $DASH")
        } else {
            val amount = FitnessFormat.whole(eaten.toDouble(), locale)
            // A zero or negative target counts as absent, which avoids dividing by zero and a
            // meaningless ratio.
            val target = targets?.value(macro)?.takeIf { it > 0 }
            if (target != null) {
                val outOf = FitnessFormat.whole(target.toDouble(), locale)
                // Progress is clamped to 0..1. For example, eating 150 g against a 120 g target
                // shows "≈ 150 / 120 g" with a full bar, since 1.25 becomes 1.0.
                MeetFitnessFigure(
                    macro = macro,
                    line = "\u2248 $amount / $outOf $unit",
                    fraction = (eaten.toDouble() / target).coerceIn(0.0, 1.0),
                    spoken = words.aboutOf(name, amount, outOf, unit),
                )
            } else {
                MeetFitnessFigure(
                    macro = macro,
                    line = "\u2248 $amount $unit",
                    fraction = null,
                    spoken = words.about(name, amount, unit),
                )
            }
        }
    }

    /**
     * Kcal is the only macro not measured in grams.
     */
    fun unit(macro: FitnessMacro): String = if (macro == FitnessMacro.Kcal) "kcal" else "g"

    /** The phone doors an offer can open. */
    enum class Tap { GLASSES, CAMERA, LIBRARY }

    /** The door the family's tap opens — null for an offer that opens none of them. */
    fun tap(offer: MeetOffer): Tap? = when (offer.kind) {
        MeetOffer.Kind.GLASSES -> Tap.GLASSES
        MeetOffer.Kind.CAMERA -> Tap.CAMERA
        MeetOffer.Kind.PHOTO -> Tap.LIBRARY
        // This when is exhaustive, so adding a new Kind forces a decision here.
        MeetOffer.Kind.FILE, MeetOffer.Kind.CONNECT, MeetOffer.Kind.CONTACTS, MeetOffer.Kind.TALK -> null
    }

    /** The media tag for [offer]'s door, or null when it opens none. */
    fun media(offer: MeetOffer): String? = when (tap(offer)) {
        // The glasses tag is a literal here, while camera and library reuse their Kind wire
        // strings.
        Tap.GLASSES -> "glasses"
        Tap.CAMERA -> MeetOffer.Kind.CAMERA.wire
        Tap.LIBRARY -> MeetOffer.Kind.PHOTO.wire
        null -> null
    }

    /**
     * The upload shape for what a door returned: a photo of the detected image type, its
     * source the door's medium. Null for empty data or data that is not a known image.
     */
    fun upload(data: ByteArray, media: String): MeetCalendarUpload.Shape? {
        // Empty data is rejected before the image type is detected.
        if (data.isEmpty()) return null
        return MeetCalendarUpload.imageMime(data)?.let {
            MeetCalendarUpload.Shape(kind = AttachmentKind.Photo, mime = it, media = media)
        }
    }

    /** Only the fitness chapter takes a glasses photo. */
    fun takesGlassesPhoto(current: MeetChapter?): Boolean = current == MeetChapter.FITNESS

    /** The glasses commentary line, the phrase trimmed. */
    fun glassesHint(phrase: String, words: MeetFitnessWords): String = words.glassesHint(phrase.trim())

    /** The counting line, the shell speaking. */
    fun counting(words: MeetFitnessWords): String = words.counting

    /** The targets and aim titles, the shell speaking. */
    fun targetsTitle(words: MeetFitnessWords): String = words.targetsTitle
    fun aimTitle(words: MeetFitnessWords): String = words.aimTitle

    /** The offer's title speaking this shell's door name; any other offer keeps its wire title. */
    fun word(offer: MeetOffer, words: MeetFitnessWords): String = when (tap(offer)) {
        Tap.GLASSES -> words.glasses
        Tap.CAMERA -> words.camera
        Tap.LIBRARY -> words.photos
        // Offers that open no phone door keep their wire title.
        null -> offer.title
    }

    /**
     * A stored picture pointer resolved to its drawer: either a `v1/<drawer>/<id>/bytes` route
     * (the id possibly percent-encoded) or a bare id, `att_` ids being attachments. Anything
     * else is null.
     */
    fun picture(path: String?): MeetFitnessPicture? {
        val raw = path.fitnessClean() ?: return null
        // Empty segments are dropped, so leading or doubled slashes do not shift positions:
        // "/v1//photos/p1/bytes" becomes [v1, photos, p1, bytes].
        val parts = raw.split('/').filter { it.isNotEmpty() }
        if (parts.size == 4 && parts[0] == "v1" && parts[3] == "bytes" && parts[2].isNotEmpty()) {
            // The segment is decoded when percentDecoded succeeds; otherwise it is kept as given.
            val id = parts[2].percentDecoded() ?: parts[2]
            // A well-formed route with an unknown drawer gives null and is never retried as a bare
            // id.
            return when (parts[1]) {
                "attachments" -> MeetFitnessPicture(id, MeetFitnessPicture.Drawer.ATTACHMENTS)
                "photos" -> MeetFitnessPicture(id, MeetFitnessPicture.Drawer.PHOTOS)
                else -> null
            }
        }
        // Any other path containing a slash is rejected. A bare id's drawer comes from its prefix:
        // "att_9" goes to ATTACHMENTS and "p9" to PHOTOS.
        return if ('/' in raw) {
            null
        } else {
            MeetFitnessPicture(
                id = raw,
                drawer = if (raw.startsWith("att_")) MeetFitnessPicture.Drawer.ATTACHMENTS else MeetFitnessPicture.Drawer.PHOTOS,
            )
        }
    }

    /** Whether the fitness chapter is achieved. */
    fun achieved(boxEnded: MeetOutcome?, proofs: List<MeetProof>): Boolean = MeetLife.achieved(MeetChapter.FITNESS, boxEnded, proofs)

    /** The fitness chapter's outcome. */
    fun outcome(declined: Boolean, proofs: List<MeetProof>, boxEnded: MeetOutcome?): MeetOutcome =
        MeetLife.outcome(MeetChapter.FITNESS, declined, proofs, boxEnded)
}

/// Trims the text; blank or missing text is `null`.
internal fun String?.fitnessClean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/// Reads one whole number out of a payload's free-form JSON value; anything else, a negative
/// or a non-finite number is missing, so a figure we cannot read is a figure we do not invent.
internal fun Any?.fitnessWhole(): Int? {
    val number = this as? Number ?: return null
    val value = number.toDouble()
    if (!value.isFinite() || value < 0.0) return null
    // Rounds to the nearest whole, half up: 2.5 gives 3 and 0.4 gives 0.
    return Math.round(value).toInt()
}

/// Decodes percent-encoded UTF-8; `null` when the encoding is damaged.
internal fun String.percentDecoded(): String? {
    if (!contains('%')) return this
    val bytes = ByteArrayOutputStream()
    var i = 0
    while (i < length) {
        when (val char = this[i]) {
            '%' -> {
                // A '%' needs two more characters after it, so a trailing "%4" counts as damaged.
                if (i + 2 >= length) return null
                val byte = substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                bytes.write(byte)
                i += 3
            }
            else -> {
                bytes.write(char.toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
    }
    // A fresh decoder reports malformed bytes by throwing rather than substituting, which is what
    // lets damaged encoding come back as null.
    val decoder = Charsets.UTF_8.newDecoder()
    return try {
        decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
    } catch (e: CharacterCodingException) {
        null
    }
}
