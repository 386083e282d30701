package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkJson

/** A viewer output file: its path, and optionally its size and MIME type. */
data class OutputFile(
    val path: String,
    val size: Long? = null,
    val mime: String? = null,
) {
    companion object {
        internal fun read(j: WorkJson) = OutputFile(path = j.required("path"), size = j.long("size"), mime = j.string("mime"))
    }
}
