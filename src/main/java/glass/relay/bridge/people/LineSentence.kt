package glass.relay.bridge.people

/**
 * What a reason means to a person: a fact about their phone, not a state of the computer's. The screen says
 * WHAT to do ("set up your AI first") rather than what went wrong ("no box"), so the person is already
 * holding the next step before they read past the first word.
 */
enum class LineSentence {
    /**
     * This first row holds the success sentences, one each for an "ok" on BUY, RELEASE and CALL.
     * The rest answer a refusal.
     */
    NUMBER_READY, NUMBER_RELEASED, PHONE_WILL_RING,
    SET_UP_AI_FIRST, NEEDS_CLOUD, ALREADY_HAVE_NUMBER, ALREADY_BUYING, ADD_PHONE_FIRST, NONE_AVAILABLE,
    NUMBERS_PAUSED, GET_NUMBER_FIRST, CANT_CALL_NUMBER, TOO_MANY_CALLS, CALL_ENDED, ALREADY_ANSWERED,
    COULDNT_SAVE, SIGN_IN_FIRST, NOT_SET_UP, SOMETHING_WENT_WRONG,
}
