package glass.relay.bridge.finance

/** The taxpayer's profile mirror. */
data class FinanceTaxProfile(
    val gross: Double? = null,
    val withheldFederal: Double? = null,
    val withheldQuebec: Double? = null,
    /** Where the on-file employment values came from. */
    val employmentSource: Source? = null,
    val selfEmployed: Boolean? = null,
    val rrspRoom: Double? = null,
    val tfsaRoom: Double? = null,
    val fhsaRoom: Double? = null,
    /** Where the on-file room values came from; `null` when every room value is a bare figure. */
    val roomSource: Source? = null,
)
{
    /** The provenance word shared by the employment stamp and the room figures. */
    enum class Source
    {
        Paystub,
        Noa,
        Typed,
    }

    companion object
    {
        // Any other word, or none, leaves the source null rather than failing.
        private fun source(raw: String?) = when (FinanceFormat.word(raw))
        {
            "paystub" -> Source.Paystub
            "noa" -> Source.Noa
            "typed" -> Source.Typed
            else -> null
        }

        fun decode(c: FinanceFields): FinanceTaxProfile
        {
            // With no employment object, all three figures and the stamp decode as null.
            val employment = c.fields("employment")
            // A room value is a bare figure or an object carrying its own
            // provenance; the value sub-field is always `amount`.
            fun room(key: String): Pair<Double?, Source?>
            {
                // A bare figure wins and carries no provenance; the object form is only read
                // otherwise.
                c.number(key)?.let { return it to null }
                val sub = c.fields(key)
                // A key that is absent or neither form yields null for both.
                return sub?.number("amount") to source(sub?.string("room_source"))
            }

            // Each room is decoded on its own, so the two forms may mix across the three keys.
            val (rrsp, rrspSource) = room("rrsp_room")
            val (tfsa, tfsaSource) = room("tfsa_room")
            val (fhsa, fhsaSource) = room("fhsa_room")
            return FinanceTaxProfile(
                gross = employment?.number("gross"),
                withheldFederal = employment?.number("withheld_federal"),
                withheldQuebec = employment?.number("withheld_quebec"),
                employmentSource = source(employment?.string("source")),
                selfEmployed = c.flag("self_employed"),
                rrspRoom = rrsp,
                tfsaRoom = tfsa,
                fhsaRoom = fhsa,
                // One room stamp: the first one on file stands for all three.
                roomSource = rrspSource ?: tfsaSource ?: fhsaSource,
            )
        }
    }
}
