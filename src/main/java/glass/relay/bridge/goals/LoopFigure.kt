package glass.relay.bridge.goals

import java.util.Locale

data class LoopFigure(
    val kind: LoopFigureKind,
    val amount: LoopAmount?,
    /// the text drawn for the figure; null when there is nothing to draw or the figure is withheld,
    /// so this can be null while [amount] is not.
    val figure: String?,
    val label: LoopNumberLabel?,
    /// the reason given when the figure is withheld.
    private val withheldBecause: String? = null,
) {

    /// Why there is no figure: the withheld reason if any, otherwise the amount's own reason.
    /// Null whenever a figure is drawn.
    val reason: String?
        get() = when {
            figure != null -> null
            withheldBecause != null -> withheldBecause
            else -> amount?.reason
        }

    companion object {

        /// [withheld] is decided by the caller. An Idiot Index is formatted through [LoopFormat]; every
        /// other kind uses the amount's own figure. The amount's drawn label is kept only when a figure
        /// was drawn.
        fun of(
            kind: LoopFigureKind,
            amount: LoopAmount?,
            locale: Locale = Locale.getDefault(),
            withheld: Boolean = false,
            because: String? = null,
        ): LoopFigure {
            // Withholding wins even when the amount could be formatted. The label is dropped but
            // the amount is kept, so with no because, reason falls back to the amount's.
            if (withheld) return LoopFigure(kind, amount, null, null, because)
            val figure = when (kind) {
                // Only this kind bypasses the amount's own formatting.
                LoopFigureKind.IdiotIndex -> LoopFormat.idiotIndex(amount, locale)
                else -> amount?.figure(locale)
            }
            // because is stored even when not withheld, but reason ignores it once a figure is
            // drawn.
            return LoopFigure(kind, amount, figure, figure?.let { amount?.drawnLabel }, because)
        }
    }
}
