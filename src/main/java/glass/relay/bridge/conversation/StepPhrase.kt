package glass.relay.bridge.conversation

/**
 * What a tool step says it is doing: one of the fixed phrases, or the tool's own name made
 * [Readable] when no phrase fits.
 */
sealed class StepPhrase {
    data object StartedJob : StepPhrase()
    data object CouldNotStartJob : StepPhrase()
    data object CheckingJobs : StepPhrase()
    data object StoppingJob : StepPhrase()
    data object SendingMessage : StepPhrase()
    data object SearchingWeb : StepPhrase()
    data object ReadingPage : StepPhrase()
    data object UsingBrowser : StepPhrase()
    data object LookingGlasses : StepPhrase()
    data object LookingScreen : StepPhrase()
    data object TypingComputer : StepPhrase()
    data object TakingPicture : StepPhrase()
    data object RunningCommand : StepPhrase()
    data object ReadingFile : StepPhrase()
    data object WritingFile : StepPhrase()
    data object EditingFile : StepPhrase()
    data object LookingPicture : StepPhrase()
    data object Remembering : StepPhrase()
    data object CheckingMemory : StepPhrase()
    data object LookingUpSignIn : StepPhrase()
    data object SigningIn : StepPhrase()
    data object UpdatingCalendar : StepPhrase()
    data object CheckingCalendar : StepPhrase()
    data object UpdatingReminders : StepPhrase()
    data object CheckingReminders : StepPhrase()
    data object UpdatingNotes : StepPhrase()
    data object CheckingNotes : StepPhrase()
    data object UpdatingGoals : StepPhrase()
    data object CheckingGoals : StepPhrase()
    data object CheckingRoutines : StepPhrase()
    data object CheckingEmail : StepPhrase()
    data object UsingPrinter : StepPhrase()
    data object ShoppingList : StepPhrase()
    data object RecipePage : StepPhrase()
    data object EditingVideo : StepPhrase()
    data object PostReady : StepPhrase()

    /** A tool no phrase covers, shown by its own name in words. */
    data class Readable(val text: String) : StepPhrase()
}
