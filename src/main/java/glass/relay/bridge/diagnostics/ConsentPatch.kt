package glass.relay.bridge.diagnostics

/** One consent change. `activity`/`conversations` null = "no change". */
public data class ConsentPatch(val activity: Boolean?, val conversations: Boolean?, val source: ConsentSource) {
    /**
     * Merges [later] into this patch: the later non-null values win. The later source is taken when
     * this source is `Settings` or the two patches disagree on a value both set; otherwise this
     * source stays.
     */
    public fun then(later: ConsentPatch): ConsentPatch {
        // A Settings source always yields, as does any conflict on a value both patches set.
        val source = if (source == ConsentSource.Settings
            || (later.activity != null && activity != null && later.activity != activity)
            || (later.conversations != null
                && conversations != null
                && later.conversations != conversations)
        ) {
            later.source
        } else {
            source
        }
        // Example: (true, null, A) then (null, false, B) gives (true, false, A), or B if A is
        // Settings.
        return ConsentPatch(later.activity ?: activity, later.conversations ?: conversations, source)
    }
}
