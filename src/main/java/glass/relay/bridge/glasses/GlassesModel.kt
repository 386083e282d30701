package glass.relay.bridge.glasses

enum class GlassesModel(val nameHints: List<String>, val displayName: String) {
    AiGlasses(listOf("AI Glasses"), "Relay One"),
    V06(listOf("V06", "Relay Sport"), "Relay Sport");

    companion object {
        // The model assumed when nothing else names one.
        val deviceDefault: GlassesModel = AiGlasses

        // The model family an advertised name belongs to, matched case-insensitively at a word start.
        fun of(name: String?): GlassesModel? {
            val h = name?.lowercase() ?: return null
            // First match in declaration order wins, so a name carrying both hints resolves to
            // AiGlasses.
            for (model in entries) for (hint in model.nameHints) if (h.startsAWord(hint.lowercase())) return model
            return null
        }

        // The family label for a device name; an unrecognized name is shown as given,
        // and a missing one as "Relay One".
        fun shownName(name: String?): String = of(name)?.displayName ?: name ?: "Relay One"

        // Whether a transport built for [transport] can reach the pair named [pairNamed]. An
        // unrecognized name or an unbound transport is never ruled out; otherwise the models must match.
        fun transportReaches(transport: GlassesModel?, pairNamed: String?): Boolean {
            // An AiGlasses transport and "V06 Pro" gives false.
            val wants = of(pairNamed) ?: return true
            return transport == null || transport == wants
        }

        // The explicit choice, except that a remembered V06 pair overrides an AiGlasses choice;
        // with no choice, the remembered pair's model.
        fun fleet(choice: GlassesModel?, rememberedName: String?): GlassesModel? {
            val remembered = of(rememberedName)
            // Only this pairing overrides; a V06 choice stays V06 whatever is remembered.
            if (choice == AiGlasses && remembered == V06) return V06
            return choice ?: remembered
        }

        /**
         * Falls back to AiGlasses when neither choice nor remembered name gives a model.
         */
        fun deviceFleet(choice: GlassesModel?, rememberedName: String?): GlassesModel = fleet(choice, rememberedName) ?: deviceDefault

        // True when [needle] occurs at a word start, i.e. not preceded by a letter or digit.
        private fun String.startsAWord(needle: String): Boolean {
            if (needle.isEmpty() || length < needle.length) return false
            var i = indexOf(needle)
            while (i >= 0) {
                // Only the preceding character is checked: "xV06" fails, "x-V06" and "V066" match.
                val beforeIsBoundary = i == 0 || !this[i - 1].isLetterOrDigit()
                if (beforeIsBoundary) return true
                i = indexOf(needle, i + 1)
            }
            return false
        }
    }
}
