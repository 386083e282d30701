package glass.relay.bridge.finance

import java.util.Locale
import org.json.JSONObject

/**
 * A tax year's figures, decoded from the service's JSON.
 */
data class FinanceTax(
    /** The tax year. */
    val year: Int? = null,
    /** The rate tables the figures rest on, when there are any. */
    val tables: String? = null,
    /** Why there are no figures. */
    val why: String? = null,
    val currency: String = "CAD",
    val profile: FinanceTaxProfile? = null,
    /** `employment`, `self_employed`, `other`, `unclassified`: the year's income per kind. */
    val income: List<Pair<String, Double>> = emptyList(),
    val incomeThrough: String? = null,
    val estimate: Estimate? = null,
    val setAside: SetAside? = null,
    val instalments: Instalments? = null,
    val rrsp: Rrsp? = null,
    val deductions: Deductions? = null,
    val documents: List<FinanceTaxDocument> = emptyList(),
    /** Inputs still missing, in the words the service uses. */
    val missing: List<String> = emptyList(),
    val canPhoto: Boolean? = null,
) {
    /**
     * Figures count as shown only when a table id was decoded; "why" alone never turns them on.
     */
    val showsFigures: Boolean get() = tables != null

    /** The first missing input, when figures are shown. */
    val nextStep: String? get() = if (showsFigures) missing.firstOrNull() else null

    /** Whether photos are offered. Defaults to yes. */
    val offersPhotos: Boolean get() = canPhoto ?: true

    /** Why there are no figures, when there are none. */
    val tablesWhy: String? get() = if (tables == null) why else null

    /** Whether the year owes, is owed, breaks even, or is not known. */
    sealed interface Balance {
        data class Owing(val amount: Double) : Balance
        data class Refund(val amount: Double) : Balance
        data object Even : Balance
        data object Unknown : Balance
    }

    val balance: Balance
        get() {
            // Without tables the balance is Unknown even when an estimate with an owing amount was
            // decoded.
            if (!showsFigures) return Balance.Unknown
            val owing = estimate?.owing ?: return Balance.Unknown
            // Owing is compared in whole cents rather than as a raw double, so an amount that
            // comes to zero cents counts as Even, not as a tiny owing or refund.
            return when (FinanceMoney.cents(owing).compareTo(0)) {
                1 -> Balance.Owing(owing)
                -1 -> Balance.Refund(-owing)
                else -> Balance.Even
            }
        }

    /** The balance's magnitude, or a dash when it is not known. */
    fun headlineValue(locale: Locale = Locale.getDefault()): String = when (val b = balance) {
        is Balance.Owing -> FinanceEstimate.magnitude(b.amount, currency, locale)
        is Balance.Refund -> FinanceEstimate.magnitude(b.amount, currency, locale)
        // Even shows as a formatted zero, so it stays distinct from the dash used for Unknown.
        Balance.Even -> FinanceEstimate.magnitude(0.0, currency, locale)
        Balance.Unknown -> "—"
    }

    /** The estimated tax; the rates are shares. */
    data class Estimate(
        val federal: Double?,
        val quebec: Double?,
        val total: Double?,
        val withheld: Double?,
        val owing: Double?,
        val marginalRate: Double?,
        val averageRate: Double?,
    )

    /** What to set aside, and the rate it is set aside at. */
    data class SetAside(
        val rate: Double?,
        val total: Double?,
    )

    /** Instalment payments; the amounts are those of the next instalment when it is given. */
    data class Instalments(
        val required: Boolean?,
        val next: String?,
        val federal: Double?,
        val quebec: Double?,
        val total: Double?,
        val why: String?,
    )

    data class Rrsp(
        val room: Double?,
        val savesPerThousand: Double?,
    )

    data class Deductions(
        val lines: List<Deduction>,
        val total: Double?,
        val uncategorised: Int?,
        val needsReview: Int?,
        val unmatched: Int?,
    )

    data class Deduction(
        val t2125: String?,
        val label: String?,
        val paid: Double?,
        val deductible: Double?,
    ) {
        /** The paid amount is shown only when there is no deductible amount or the two differ to the cent. */
        val showsPaid: Boolean
            get() = paid != null && (deductible == null || FinanceMoney.cents(deductible) != FinanceMoney.cents(paid))
    }

    companion object {
        /**
         * This order fixes the order of the income list; kinds missing from the JSON are dropped,
         * not zeroed.
         */
        val INCOME_KINDS = listOf("employment", "self_employed", "other", "unclassified")

        fun decode(o: JSONObject): FinanceTax {
            val data = FinanceFields(o)

            // "tables" is either an id or an object carrying the id and why it is missing.
            val tablesString = data.string("tables")
            // The object form is read only when "tables" is not a plain string.
            val tablesField = if (tablesString == null) data.fields("tables") else null
            val tables = tablesString ?: tablesField?.string("id")
            val tablesWhy = tablesField?.string("why")

            val incomeField = data.fields("income")
            val instalmentsField = data.fields("instalments")
            // The next instalment comes either as an object or as a date string.
            val nextInstalmentField = instalmentsField?.fields("next")

            return FinanceTax(
                year = data.number("year")?.toInt(),
                tables = tables,
                why = data.string("why") ?: tablesWhy,
                currency = (data.string("currency") ?: incomeField?.string("currency"))?.uppercase() ?: "CAD",
                profile = data.fields("profile")?.let { FinanceTaxProfile.decode(it) },
                income = incomeField?.let { f ->
                    INCOME_KINDS.mapNotNull { kind -> f.number(kind)?.let { kind to it } }
                } ?: emptyList(),
                incomeThrough = incomeField?.string("through"),
                estimate = data.fields("estimate")?.let { f ->
                    Estimate(
                        federal = f.number("federal"),
                        quebec = f.number("quebec"),
                        total = f.number("total"),
                        withheld = f.number("withheld"),
                        owing = f.number("owing"),
                        marginalRate = FinancePercent.share(f.number("marginal_rate")),
                        averageRate = FinancePercent.share(f.number("average_rate")),
                    )
                },
                setAside = data.fields("set_aside")?.let { f ->
                    SetAside(
                        rate = FinancePercent.share(f.number("rate")),
                        total = f.number("total"),
                    )
                },
                instalments = instalmentsField?.let { f ->
                    val next = nextInstalmentField ?: f
                    Instalments(
                        required = f.flag("required"),
                        next = nextInstalmentField?.string("date") ?: f.string("next"),
                        federal = next.number("federal"),
                        quebec = next.number("quebec"),
                        total = next.number("total", "amount"),
                        why = f.string("why"),
                    )
                },
                rrsp = data.fields("rrsp")?.let { f ->
                    Rrsp(
                        room = f.number("room"),
                        savesPerThousand = f.number("saves_per_1000"),
                    )
                },
                deductions = data.fields("deductions")?.let { f ->
                    Deductions(
                        lines = f.list("lines") { item ->
                            val fields = FinanceFields.of(item) ?: return@list null
                            // The form line may arrive as a string or a number; a number is
                            // truncated to an integer, so 8810.0 becomes "8810".
                            val t2125 = fields.string("t2125") ?: fields.number("t2125")?.toInt()?.toString()
                            val label = fields.string("title")
                            // A line with neither a form line nor a title is skipped.
                            if (t2125 == null && label == null) return@list null
                            Deduction(
                                t2125 = t2125,
                                label = label,
                                paid = fields.number("paid"),
                                deductible = fields.number("deductible"),
                            )
                        },
                        total = f.number("total"),
                        uncategorised = f.count("uncategorised"),
                        needsReview = f.count("needs_review"),
                        unmatched = f.count("unmatched", "unmatched_receipts"),
                    )
                },
                documents = data.list("documents") { item ->
                    FinanceFields.of(item)?.let { FinanceTaxDocument.decode(it) }
                },
                missing = data.strings("missing") ?: emptyList(),
                canPhoto = data.fields("can")?.flag("photo"),
            )
        }
    }
}
