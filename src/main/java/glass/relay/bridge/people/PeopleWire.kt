package glass.relay.bridge.people

import glass.relay.bridge.attach.UploadFrames
import kotlin.random.Random

/**
 * The People wire vocabulary: the bridge↔cluster content frames for the people list, person
 * cards, calls and the resumable contacts import. The import transfer reuses the attachment
 * upload shapes ([UploadFrames]) while the frame type names are People's own.
 */
object PeopleWire {

    // ---- outbound → cluster ----
    /** A People-list request (`{after?, limit?}`) — a first page, or the next page by cursor. */
    const val PEOPLE_REQUEST = "people.request"

    /** A people search (`{query}`), answered by [PEOPLE_RESULTS]. */
    const val PEOPLE_SEARCH = "people.search"

    /** One person's full card (`{id}`) — answered by [PERSON_STATE]. */
    const val PERSON_REQUEST = "person.request"

    /** Saves a person. */
    const val PERSON_PUT = "person.put"

    /** Removes a person. */
    const val PERSON_REMOVE = "person.remove"

    /** Merges people into one. */
    const val PERSON_MERGE = "person.merge"

    /** Undoes a merge. */
    const val PERSON_UNMERGE = "person.unmerge"

    /** Confirms a person. */
    const val PERSON_CONFIRM = "person.confirm"

    /** Device contacts to cache on the cluster. */
    const val CONTACTS_PUT = "people.contacts.put"

    /** The resumable-import declaration, answered by [IMPORT_STATE]. */
    const val IMPORT_DECLARE = "people.import.declare"

    /** One import chunk. */
    const val IMPORT_CHUNK = "people.import.chunk"

    /** All import data sent. */
    const val IMPORT_COMPLETE = "people.import.complete"

    /** A call-history request, answered by [CALLS_STATE]. */
    const val CALLS_REQUEST = "calls.request"

    /** Marks a call as seen. */
    const val CALL_SEEN = "call.seen"

    /** Removes a call. */
    const val CALL_REMOVE = "call.remove"

    /** Places a call, answered by [CALL_PLACED]. */
    const val CALL_PLACE = "call.place"

    /** A call-settings request, answered by [CALLS_SETTINGS_STATE]. */
    const val CALLS_SETTINGS_REQUEST = "calls.settings.request"

    /** Saves the call settings. */
    const val CALLS_SETTINGS_PUT = "calls.settings.put"

    // ---- inbound ← cluster ----
    /** One page of the people list (`{people,cursor?,total}`). */
    const val PEOPLE_STATE = "people.state"

    /** A people search's results (`{re,query,state,results?,error?}`). */
    const val PEOPLE_RESULTS = "people.results"

    /** One person's card. */
    const val PERSON_STATE = "person.state"

    /** The import resume state. */
    const val IMPORT_STATE = "people.import.state"

    /** The call history. */
    const val CALLS_STATE = "calls.state"

    /** A placed call. */
    const val CALL_PLACED = "call.placed"

    /** The call settings. */
    const val CALLS_SETTINGS_STATE = "calls.settings.state"

    /** Every cluster→phone content type handled here. */
    val inbound = setOf(PEOPLE_STATE, PEOPLE_RESULTS, PERSON_STATE, IMPORT_STATE,
        CALLS_STATE, CALL_PLACED, CALLS_SETTINGS_STATE)
    /** Every phone→cluster content type produced here. */
    val outbound = listOf(PEOPLE_REQUEST, PEOPLE_SEARCH, PERSON_REQUEST, PERSON_PUT,
        PERSON_REMOVE, PERSON_MERGE, PERSON_UNMERGE, PERSON_CONFIRM, CONTACTS_PUT,
        IMPORT_DECLARE, IMPORT_CHUNK, IMPORT_COMPLETE, CALLS_REQUEST, CALL_SEEN,
        CALL_REMOVE, CALL_PLACE, CALLS_SETTINGS_REQUEST, CALLS_SETTINGS_PUT)

    /**
     * The import's frame types and body id key. Reuses [UploadFrames] as the *mechanism*; the
     * type names are People's own.
     */
    val IMPORT_FRAMES = UploadFrames(
        declare = IMPORT_DECLARE,
        chunk = IMPORT_CHUNK,
        complete = IMPORT_COMPLETE,
        idKey = "id",
    )

    /** A fresh transfer id: [bytes] random bytes → lowercase hex (2×bytes chars). Test-injectable. */
    fun hex(bytes: Int, random: () -> Int = { Random.nextInt(256) }): String =
        (0 until bytes).joinToString("") { "%02x".format(random() and 0xff) }
}
