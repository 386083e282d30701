package glass.relay.bridge.work

/**
 * A single field with a required id and an optional label and value.
 */
data class WorkField(
    val id: String,
    val label: String? = null,
    val value: String? = null,
) {
    companion object {
        /**
         * Only id goes through required; label and value are read as optional strings.
         */
        internal fun read(j: WorkJson) =
            WorkField(j.required("id"), j.string("label"), j.string("value"))
    }
}
