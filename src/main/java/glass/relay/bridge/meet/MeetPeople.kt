package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said
import glass.relay.bridge.people.ExportKind
import kotlin.math.max
import org.json.JSONObject

// The People part: the people you know, and the ways to meet them all in one place. Pure.
object MeetPeople {

    fun card(board: MeetBoard): MeetPeopleCard? = (board.cards[MeetChapter.PEOPLE] as? MeetCard.People)?.card

    fun working(board: MeetBoard): Boolean {
        // A recorded done for this chapter outranks any WORKING state, so a finished part never
        // counts as working.
        if (board.dones[MeetChapter.PEOPLE] != null) return false
        // With no state at all, the part counts as not working.
        return board.state?.let { it.chapter == MeetChapter.PEOPLE && it.phase == MeetState.Phase.WORKING } ?: false
    }

    fun read(board: MeetBoard): Boolean {
        val c = card(board) ?: return false
        // An empty card still being worked on is not yet read. It becomes readable once it holds
        // people or a summary, or once the work stops.
        return c.people.isNotEmpty() || c.summary != null || !working(board)
    }

    fun takesOver(current: MeetChapter?, allSet: Boolean, board: MeetBoard): Boolean =
        current == MeetChapter.PEOPLE && !allSet && read(board)

    /** How many people the first screen lists on an ordinary screen. */
    const val LISTED = 4

    /** The screen height from which the first screen counts as roomy. */
    const val ROOMY_HEIGHT = 600.0

    /** The bigger list the roomy first screen earns, where there is budget enough for another row. */
    const val LISTED_ROOMY = 5

    /** What the first screen raises: the listed people, the reading line, the summary, or nothing. */
    fun focal(card: MeetPeopleCard?, working: Boolean, listed: Int = LISTED): MeetPeopleFocal {
        val people = card?.people ?: emptyList()
        if (people.isNotEmpty()) {
            // At least one person is always listed, even if listed is zero or negative. For
            // example, 7 people with listed 4 shows 4 people with more = 3.
            val most = max(1, listed)
            return MeetPeopleFocal.People(people.take(most), max(0, people.size - most))
        }
        // The order sets priority: people first, then the reading line while working, then the
        // summary.
        if (working) return MeetPeopleFocal.Reading(readingLine)
        card?.summary?.let { return MeetPeopleFocal.Empty(it) }
        return MeetPeopleFocal.Nothing
    }

    fun achieved(boxEnded: MeetOutcome?, proofs: List<MeetProof>) =
        MeetLife.achieved(MeetChapter.PEOPLE, boxEnded, proofs)

    fun outcome(declined: Boolean, proofs: List<MeetProof>, boxEnded: MeetOutcome?) =
        MeetLife.outcome(MeetChapter.PEOPLE, declined, proofs, boxEnded)

    fun proof(ways: List<MeetOffer>, proofs: List<MeetProof>): MeetProof? {
        // Proofs are scanned from last to first, so the last one that proves any way wins. When
        // none does, the choice falls to MeetLife.loose.
        for (p in proofs.asReversed()) if (ways.any { MeetLife.proves(p, it) }) return p
        return MeetLife.loose(proofs, ways)
    }

    // The offer ids of the data-export files.
    private const val LINKEDIN_EXPORT = "linkedin_export"
    private const val FACEBOOK_EXPORT = "facebook_export"

    /** Whether an export pick lands on an offer or is refused with a sentence. */
    sealed class ExportPick {
        data class Lands(val offer: MeetOffer) : ExportPick()
        data class Refused(val sentence: String) : ExportPick()
    }

    fun exportOffer(kind: ExportKind): String? = when (kind) {
        ExportKind.LINKEDIN -> LINKEDIN_EXPORT
        ExportKind.FACEBOOK -> FACEBOOK_EXPORT
        ExportKind.INSTAGRAM -> null // no export file offered
    }

    /**
     * A pick lands on the requested kind's file offer when the offers hold one. Otherwise a tapped export
     * offer is refused as not a file, and any other tapped offer lands. A null kind is refused as not an export.
     */
    fun exportPick(
        kind: ExportKind?,
        tapped: MeetOffer,
        offers: List<MeetOffer>,
        words: MeetPeopleWords,
    ): ExportPick {
        val want = kind ?: return ExportPick.Refused(words.notAnExport)
        // The wanted kind's offer lands only if it is a FILE offer. An offer with the same id but
        // another kind is passed over.
        exportOffer(want)?.let { id ->
            offers.firstOrNull { it.id == id && it.kind == MeetOffer.Kind.FILE }?.let { return ExportPick.Lands(it) }
        }
        // A tapped offer that is not an export lands as it is. A tapped export offer that was
        // passed over above is refused under its service title.
        val title = service(tapped) ?: return ExportPick.Lands(tapped)
        return ExportPick.Refused(words.notAFile(title))
    }

    internal fun service(offer: MeetOffer): String? = when (offer.id) {
        LINKEDIN_EXPORT -> ExportKind.LINKEDIN.title
        FACEBOOK_EXPORT -> ExportKind.FACEBOOK.title
        else -> null
    }

    // ---- words --------------------------------------------------------------------------------------

    /** The plain-words name of one way in scripted frames. */
    fun word(offer: MeetOffer, words: MeetPeopleWords): String = when (offer.kind) {
        // A null, empty or whitespace-only proposal name falls back to the calendar word.
        MeetOffer.Kind.CONNECT -> offer.proposal?.name?.trim().takeUnless { it.isNullOrEmpty() }
            ?: MeetCalendar.word(offer, words.calendar)
        MeetOffer.Kind.FILE -> service(offer) ?: MeetCalendar.word(offer, words.calendar)
        else -> MeetCalendar.word(offer, words.calendar)
    }

    fun spoken(offer: MeetOffer, row: MeetPeopleWays.Row, proof: MeetProof?, words: MeetPeopleWords): String {
        val parts = mutableListOf(MeetCalendar.spokenOffer(offer, words.calendar))
        when (row) {
            // A proof's own line is preferred over the generic connected or added word.
            MeetPeopleWays.Row.LANDED -> parts.add(proof?.line ?: landedWord(offer, words))
            MeetPeopleWays.Row.WORKING -> parts.add(words.workingOnIt)
            // An open row speaks only the offer itself.
            MeetPeopleWays.Row.OPEN -> Unit
        }
        return parts.joinToString(", ")
    }

    fun landedWord(offer: MeetOffer, words: MeetPeopleWords): String =
        if (offer.kind == MeetOffer.Kind.CONNECT) words.connected else words.added

    /** One listed person spoken aloud — name, why, where; null fields fold away. */
    fun spoken(person: MeetPerson): String = listOfNotNull(person.name, person.why, person.place).joinToString(", ")

    /** What the reading card says while it works. */
    val readingLine: Said
        get() = MeetWait.steps(MeetChapter.PEOPLE, "").first()

    /** The sentence for the people beyond the listed ones. */
    fun moreLine(count: Int, words: MeetPeopleWords): String = words.more(count)

    /** State line while a pick uploads. */
    fun sending(words: MeetPeopleWords): String = words.calendar.importing

    /** The line for a pick that failed to upload. */
    fun uploadFailed(words: MeetPeopleWords): String = words.calendar.importFailed

    // ---- screen geometry ----------------------------------------------------------------------------

    /** How many people the first screen lists: one more on a screen at least ROOMY_HEIGHT tall. */
    fun listed(height: Double): Int = if (height >= ROOMY_HEIGHT) LISTED_ROOMY else LISTED
}

/*
 * Small helpers the meet decoders share: trimming text to null when blank, and reading an array as
 * a list of its objects.
 */

/** Trims [value]; blank or missing text comes back as null. */
internal fun clean(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }
