package glass.relay.bridge.people

/** Paths to a call's recording and its transcript. */
object CallRecordings {
    /**
     * The id is placed into the path as given, without escaping.
     */
    fun audioPath(id: String): String = "/v1/calls/$id/audio"

    /** The transcript of the call. */
    fun wordsPath(id: String): String = "/v1/calls/$id/words"
}
