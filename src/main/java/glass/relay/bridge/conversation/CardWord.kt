package glass.relay.bridge.conversation

/**
 * The words a conversation card shows. Words that depend on an intent act carry
 * that act: [Verb], [Dont], [Running], [Done], [NotDone] and [Failed].
 */
sealed class CardWord {
    /**
     * Being sealed, any exhaustive when over CardWord must name each word, so adding one here
     * forces every such when to handle it.
     */
    data object Sending : CardWord()
    data object CouldNotSend : CardWord()
    data object Save : CardWord()
    data object Saved : CardWord()
    data object NotSaved : CardWord()
    data object Update : CardWord()
    data object ExpiredNothingDone : CardWord()
    data object Expired : CardWord()
    data object ItChanged : CardWord()
    data object AnsweredElsewhere : CardWord()
    data object WaitingOnLink : CardWord()
    data object DidNotFinish : CardWord()
    data object NotNow : CardWord()
    data object Opened : CardWord()

    data object Kept : CardWord()
    data object NotKept : CardWord()
    /**
     * The only word that varies by app rather than by intent act. As a data class, two AlwaysFor
     * values with the same app are equal.
     */
    data class AlwaysFor(
        val app: String,
    ) : CardWord()

    data object DontAllow : CardWord()

    data object Allow : CardWord()

    data object Allowed : CardWord()
    data object NotAllowed : CardWord()

    /** The refusing word for an act. */
    data class Dont(
        val act: IntentAct,
    ) : CardWord()

    /**
     * Unlike AlwaysFor, these two carry no app, so every instance of each is the same object.
     */
    data object AlwaysAllowed : CardWord()
    data object AlwaysForThisApp : CardWord()

    data object Install : CardWord()

    data object SignIn : CardWord()
    data object OpenAndApprove : CardWord()
    data object ApproveInLink : CardWord()
    data object Connect : CardWord()
    data object InstallAllowed : CardWord()
    data object UpdateAllowed : CardWord()
    data object Connected : CardWord()
    data object ApprovedInLink : CardWord()
    data object NotPaid : CardWord()

    data object Withdrawn : CardWord()
    data object DidNotConnect : CardWord()
    data object AlreadyAnswered : CardWord()
    data object Answered : CardWord()

    /** The word naming an intent act. */
    data class Verb(
        val act: IntentAct,
    ) : CardWord()

    /** What an intent produced on success. */
    data class Done(
        val act: IntentAct,
    ) : CardWord()

    /** An intent act that did not happen. */
    data class NotDone(
        val act: IntentAct,
    ) : CardWord()

    /** An intent act still in flight. */
    data class Running(
        val act: IntentAct,
    ) : CardWord()

    /** What an intent reports when the system could not complete it. */
    data class Failed(
        val act: IntentAct,
    ) : CardWord()
}
