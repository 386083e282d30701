package glass.relay.bridge.people

import org.json.JSONArray
import org.json.JSONObject

/**
 * The wire payload builders for the CRM lists surface: list puts
 * ([CrmList.put]), bulk imports ([CrmList.importPut]), CSV declarations
 * ([CrmList.declaration]), removal and membership writes
 * ([CrmList.members]).
 */
object CrmList {
    /**
     * Build-or-update a list. [name] is always sent; [id], [tempDefault]
     * and [source] only when present (blank ids and sources are dropped).
     */
    fun put(
        id: String? = null,
        name: String,
        tempDefault: Temperature? = null,
        source: String? = null,
    ): JSONObject {
        val body =
            JSONObject().put("name", name)
        CrmWire.nonEmpty(id)?.let { body.put("id", it) }
        tempDefault?.let { body.put("temp_default", it.wire) }
        CrmWire.nonEmpty(source)?.let { body.put("source", it) }
        return body
    }

    /**
     * One import batch for a list. Either [listId] or a non-blank [name]
     * must be present, otherwise null is returned. COLD with a [consent]
     * basis also sends the basis and [consentNote]. Returns null when
     * [lawful] is false.
     */
    fun importPut(
        listId: String?,
        name: String,
        importId: String,
        temp: Temperature,
        consent: ConsentBasis?,
        consentNote: String,
        lawful: Boolean,
    ): JSONObject? {
        // A false lawful flag refuses the batch before any checks, so a sent import always carries
        // lawful true.
        if (!lawful) return null
        val label = name.trim()
        val hasId = CrmWire.nonEmpty(listId) != null
        // Without a usable list id, a name that is only whitespace is refused rather than sent as
        // an empty name.
        if (!hasId && label.isEmpty()) return null
        val import =
            JSONObject()
                .put("import_id", importId)
                .put("temp", temp.wire)
                .put("lawful", true)
        // Consent fields go only with COLD. The note is sent as given, even blank; ready is what
        // refuses a blank note.
        if (temp == Temperature.COLD && consent != null) {
            import.put("consent_basis", consent.wire)
            import.put("consent_note", consentNote)
        }
        // The trimmed name is always sent, even beside an id, so an id with a blank name goes out
        // with name "".
        return JSONObject()
            .put("name", label)
            .put("import", import)
            .also { body ->
                CrmWire.nonEmpty(listId)?.let { body.put("id", it) }
                // temp_default only when no list id is given.
                if (!hasId) body.put("temp_default", temp.wire)
            }
    }

    /** Whether a named bulk import may send ([importPut]'s guard). */
    fun ready(
        listId: String?,
        name: String,
        temp: Temperature,
        consent: ConsentBasis?,
        consentNote: String,
        lawful: Boolean,
    ): Boolean {
        if (!lawful) return false
        if (CrmWire.nonEmpty(listId) == null && name.isBlank()) return false
        // A non-COLD import, or a COLD one with no consent basis, needs no note.
        if (temp != Temperature.COLD || consent == null) return true
        return !consentNote.isBlank()
    }

    /** Why a chosen file cannot travel as a list CSV. */
    enum class FileRefusal { UNREADABLE, TOO_BIG }

    /** File-size ceiling for a list CSV. */
    const val MAX_CSV_BYTES = 20971520

    /** Validate ahead of any declaration : null means send it. */
    fun refusal(bytes: ByteArray?): FileRefusal? =
        when {
            bytes == null -> FileRefusal.UNREADABLE
            // A file of exactly MAX_CSV_BYTES (20 × 1024 × 1024) still passes; one byte more is
            // refused.
            bytes.size > MAX_CSV_BYTES -> FileRefusal.TOO_BIG
            else -> null
        }

    /** The CSV declaration frame, carrying [fileName] as its name. */
    fun declaration(
        id: String,
        fileName: String,
        bytes: Int,
        sha256: String,
        chunkBytes: Int,
    ): JSONObject =
        JSONObject()
            .put("id", id)
            .put("kind", "csv")
            .put("name", fileName)
            .put("mime", "text/csv")
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("chunkBytes", chunkBytes)
            .put("pinned", false)

    /** List removal by id. */
    fun remove(id: String): JSONObject = JSONObject().put("id", id)

    /** Membership writes for one list; empty add or remove lists are left out. */
    fun members(
        listId: String,
        add: List<String> = emptyList(),
        remove: List<String> = emptyList(),
    ): JSONObject =
        JSONObject().put("list_id", listId).also { body ->
            if (add.isNotEmpty()) body.put("add", JSONArray(add))
            if (remove.isNotEmpty()) body.put("remove", JSONArray(remove))
        }
}
