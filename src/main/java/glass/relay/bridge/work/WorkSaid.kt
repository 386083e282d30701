package glass.relay.bridge.work

/**
 * A short line of words tied to what it is about.
 */
data class WorkSaid(val about: String, val words: String) {
    companion object {
        /** How long a said line stands, in milliseconds. */
        const val STANDS_MS: Long = 6000

        /** The line to stand after `result`: words made from its warning,
         *  unless the result is missing or failed. */
        fun of(result: WorkResult?, about: String): WorkSaid? {
            if (result == null || result.ok == false) return null
            return WorkWords.words(result.warning)?.let { WorkSaid(about = about, words = it) }
        }

        /** The words `said` puts under the faces; only lines about a job. */
        fun underFaces(said: WorkSaid?): String? =
            if (said?.about?.startsWith("job.") == true) said.words else null
    }
}
