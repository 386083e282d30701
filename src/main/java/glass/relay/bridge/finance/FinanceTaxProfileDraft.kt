package glass.relay.bridge.finance

import java.util.Locale
import org.json.JSONObject

/**
 * The editable state behind the profile card and the diff against its
 * prefill; submitting only sends the fields that changed.
 */
data class FinanceTaxProfileDraft(
    val values: Map<Field, String>,
    val selfEmployed: Boolean,
    private val original: Map<Field, String>,
    private val originalSelfEmployed: Boolean,
)
{
    /** The six numeric fields of the profile card, by profile payload key. */
    enum class Field(val wireKey: String)
    {
        Gross("gross"),
        WithheldFederal("withheld_federal"),
        WithheldQuebec("withheld_quebec"),
        RrspRoom("rrsp_room"),
        TfsaRoom("tfsa_room"),
        FhsaRoom("fhsa_room"),
        ;

        /** The employment keys group into one payload object. */
        val isEmployment get() = this == Gross || this == WithheldFederal || this == WithheldQuebec
    }

    fun with(field: Field, text: String) = copy(values = values + (field to text))

    fun withSelfEmployed(on: Boolean) = copy(selfEmployed = on)

    /** Fields whose current text is neither blank nor a figure — not submittable. */
    fun invalid(locale: Locale = Locale.getDefault()): List<Field> =
        Field.entries.filter { field ->
            val text = values[field].orEmpty().trim()
            // Blank text is allowed; only non-blank text that fails to parse is listed.
            text.isNotEmpty() && FinanceTyped.amount(text, locale) == null
        }

    /**
     * The diff of this draft against the card's prefill: changed figures, the
     * employment values as one grouped payload, the checkbox when flipped.
     * `null` while nothing changed, or while any figure fails to parse.
     */
    fun command(locale: Locale = Locale.getDefault()): FinanceCommand?
    {
        // One unparsable figure blocks the whole submission rather than sending a partial diff.
        if (invalid(locale).isNotEmpty()) return null
        val fields = JSONObject()
        fun typedAt(field: Field) = FinanceTyped.amount(values[field].orEmpty(), locale)
        // Parsed amounts are compared, not text, so retyping the same figure in another format is
        // no change.
        fun changed(field: Field) = typedAt(field) != FinanceTyped.amount(original[field].orEmpty(), locale)

        val employmentKeys = Field.entries.filter { it.isEmployment }
        // Any employment change resends all three values together; a blank one goes as JSON null.
        if (employmentKeys.any(::changed))
            fields.put(
                "employment",
                JSONObject().apply {
                    employmentKeys.forEach { put(it.wireKey, typedAt(it) ?: JSONObject.NULL) }
                },
            )
        Field.entries
            .filter { !it.isEmployment && changed(it) }
            .forEach { field -> fields.put(field.wireKey, typedAt(field) ?: JSONObject.NULL) }
        if (selfEmployed != originalSelfEmployed)
            fields.put("self_employed", selfEmployed)
        // No changed field means no command, so an unedited card submits nothing.
        if (fields.length() == 0) return null
        return FinanceCommand(FinanceVerb.TaxProfile, fields)
    }

    companion object
    {
        /** A draft prefilled from the mirror. */
        fun of(
            profile: FinanceTaxProfile?,
            locale: Locale = Locale.getDefault(),
        ): FinanceTaxProfileDraft
        {
            // The prefill serves as both current and original, so a fresh draft has no diff.
            val filled = mapOf(
                Field.Gross to FinanceTyped.text(profile?.gross, locale),
                Field.WithheldFederal to FinanceTyped.text(profile?.withheldFederal, locale),
                Field.WithheldQuebec to FinanceTyped.text(profile?.withheldQuebec, locale),
                Field.RrspRoom to FinanceTyped.text(profile?.rrspRoom, locale),
                Field.TfsaRoom to FinanceTyped.text(profile?.tfsaRoom, locale),
                Field.FhsaRoom to FinanceTyped.text(profile?.fhsaRoom, locale),
            )
            // A missing flag prefills as unchecked.
            val selfEmployed = profile?.selfEmployed ?: false
            return FinanceTaxProfileDraft(
                values = filled,
                selfEmployed = selfEmployed,
                original = filled,
                originalSelfEmployed = selfEmployed,
            )
        }
    }
}
