package glass.relay.bridge.onboarding

import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.meet.MeetStart
import glass.relay.bridge.meet.MeetVoiceRule

/**
 * The catalog of baked narration clips: spoken lines the phone plays in the
 * exact words below.
 *
 * Two kinds of line live here, in one catalog:
 *
 * - **Tour clips** voice the six tour photographs.
 * - **Setup clips** voice the setup steps.
 *
 * The language rides the filename.
 */
enum class Narration(val id: String) {
    /** The tour clips. */
    Voice("voice"),
    /**
     * Each tour clip maps to exactly one of these in tour(). tourClip searches that mapping, so
     * two clips sharing a narration would hide the second.
     */
    Ask("ask"),
    Work("work"),
    Asks("asks"),
    Day("day"),
    Apps("apps"),

    /** The setup clips. */
    SignIn("signin"),
    Glasses("glasses"),
    Earbuds("earbuds"),
    Code("code"),
    Setup("setup"),
    Computer("computer"),
    Meet("meet");

    /** The clip's file stem for [language]; the extension is [FILE_EXTENSION]. */
    fun file(language: Language): String = "narration-${id}-${language.raw}"

    /**
     * What the clip speaks, in [language].
     */
    fun words(language: Language): String = when (language) {
        // Both inner whens are exhaustive expressions. A new entry will not compile until it has
        // words in every language.
        Language.EN -> when (this) {
            Voice -> "Just talk to me. I answer right in your ear."
            Ask -> "You can type to me, too. Tap a button to say yes."
            Work -> "I do jobs for you, like sending an invoice."
            Asks -> "When I'm not sure, I ask you to pick."
            Day -> "I'm with you all day. I keep your plans, notes and photos."
            Apps -> "Connect Gmail, Slack, and all your apps. Then I can use them for you."
            SignIn -> "Let's start with your email. I'll send you a code."
            Glasses -> "Let's find your glasses. Take them out of the case."
            Earbuds -> "No glasses yet? Put in your earbuds, and you'll hear me there."
            Code -> "Type the code we emailed you when you bought your glasses."
            Setup -> "I'm getting ready for you. It takes about a minute."
            Computer -> "Now add your computer, and I can work on it while you watch."
            Meet -> "When you tap Start, I'll look around your computer and the sites you visit."
        }
        Language.FR -> when (this) {
            Voice -> "Parlez-moi, tout simplement. Je vous réponds à l'oreille."
            Ask -> "Vous pouvez aussi m'écrire. Touchez un bouton pour dire oui."
            Work -> "Je fais des tâches pour vous, comme envoyer une facture."
            Asks -> "Quand je ne suis pas sûre, je vous demande de choisir."
            Day -> "Je suis avec vous toute la journée. Je garde vos rendez-vous, vos notes et vos photos."
            Apps -> "Connectez Gmail, Slack et toutes vos apps. Puis je m'en sers pour vous."
            SignIn -> "Commençons par votre courriel. Je vous envoie un code."
            Glasses -> "On commence par vos lunettes. Sortez-les de l'étui."
            Earbuds -> "Pas encore de lunettes? Mettez vos écouteurs, et vous m'entendrez."
            Code -> "Entrez le code reçu par courriel à l'achat de vos lunettes."
            Setup -> "Je me prépare pour vous. Ça prend environ une minute."
            Computer -> "Ajoutez maintenant votre ordinateur, et je pourrai y travailler sous vos yeux."
            Meet -> "Quand vous touchez Commencer, je parcours votre ordinateur et les sites que vous visitez."
        }
    }

    /** The tour clip this narration voices, or null for a setup clip. */
    val tourClip: TourClip?
        get() = TourClip.entries.firstOrNull { tour(it) == this }

    /**
     * The languages narration covers.
     */
    enum class Language(val raw: String) {
        /**
         * raw goes straight into the file name. Meet in FR gives the stem "narration-meet-fr" and
         * the file "narration-meet-fr.m4a".
         */
        EN("en"), FR("fr");

        /**
         * Only the first localization counts. ["fr-CA", "en"] gives FR, ["en", "fr"] gives EN, and
         * an empty list gives EN. Lowercasing lets "FR" match too.
         */
        companion object {
            /**
             * The language of the first localization: French for any "fr"
             * localization, English otherwise.
             */
            fun of(localizations: List<String>): Language =
                if (localizations.firstOrNull()?.lowercase()?.startsWith("fr") == true) FR else EN
        }
    }

    companion object {
        /**
         * How long the glasses are looked for before the earbuds line may
         * speak.
         */
        const val EARBUDS_AFTER_SECONDS = 9.0

        /** The directory the clips live in. */
        const val ASSET_DIRECTORY = "narration"

        /**
         * The extension is kept without its dot, and callers add it after the stem from file().
         */
        const val FILE_EXTENSION = "m4a"

        /** The clip a setup step speaks, or null for a step without one. The
         *  Meet step speaks only on the meet beat and once a computer is
         *  known. */
        fun setup(
            step: OnboardingStep,
            meet: MeetStart? = null,
            voice: MeetVoiceRule.Beat = MeetVoiceRule.Beat.MEET,
        ): Narration? = when (step) {
            // Steps without a clip are listed rather than left to an else branch. A new step must
            // then be given a clip or null before this compiles.
            OnboardingStep.Welcome,
            OnboardingStep.FindingOrder,
            OnboardingStep.Done,
            OnboardingStep.Redeem,
            is OnboardingStep.AwaitingBox,
            -> null
            OnboardingStep.SignIn -> SignIn
            OnboardingStep.ConnectGlasses -> Glasses
            OnboardingStep.AddComputer -> Computer
            // Both conditions are needed. Another beat, a null meet, or a meet with no computer
            // stays silent.
            OnboardingStep.MeetAgent ->
                if (voice == MeetVoiceRule.Beat.MEET && meet?.computer != null) Meet else null
        }

        /**
         * Whether the earbuds line may speak: the glasses are still being
         * looked for, for at least [EARBUDS_AFTER_SECONDS].
         */
        fun nudgesEarbuds(offer: AIGlassesLink, lookedForSeconds: Double): Boolean =
            offer == AIGlassesLink.Looking && lookedForSeconds >= EARBUDS_AFTER_SECONDS

        /** The narration for a tour clip. */
        fun tour(clip: TourClip): Narration = when (clip) {
            // This is the inverse that tourClip relies on. Setup narrations match no TourClip and
            // so get null there.
            TourClip.Voice -> Voice
            TourClip.Ask -> Ask
            TourClip.Work -> Work
            TourClip.Asks -> Asks
            TourClip.Day -> Day
            TourClip.Apps -> Apps
        }
    }

}
