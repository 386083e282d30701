package glass.relay.bridge.people

/**
 * Which actions a CRM lead or a do-not-contact mark leaves on a person.
 *
 * A cold lead or a do-not-contact mark hides the call actions outright.
 */
object LeadActions {
    enum class Action { DRAFT_EMAIL, DRAFT_DM, INSTAGRAM }

    /** The outreach affordances shown on a person card. */
    fun offered(card: PersonCard, crm: PersonCrm, now: Long): List<Action> = buildList {
        val lead = crm.lead != null
        if (lead && !crm.dnc.on && card.handles("email").isNotEmpty()) add(Action.DRAFT_EMAIL)
        // Instagram is offered whenever a thread exists, even under do-not-contact or with no
        // lead. Only drafting a DM needs an open window.
        crm.ig?.let { ig ->
            if (lead && !crm.dnc.on && ig.window(now).isOpen) add(Action.DRAFT_DM)
            add(Action.INSTAGRAM)
        }
    }

    /** Calls are hidden for a do-not-contact person or a cold lead. */
    fun hidesCalls(lead: LeadCard?, dnc: DoNotContact): Boolean =
        dnc.on || (lead?.isCold ?: false)

    /**
     * The people actions offered, reduced by the CRM: the call actions go when [hidesCalls], and
     * [PersonActions.Action.DRAFT_REPLY] goes whenever there is a lead or a do-not-contact mark.
     */
    fun people(offered: List<PersonActions.Action>, lead: LeadCard?, dnc: DoNotContact): List<PersonActions.Action> {
        val dialled = if (hidesCalls(lead, dnc)) {
            offered.filterNot { it in calls }
        } else {
            offered
        }
        // DRAFT_REPLY goes even when calls stay, so a lead that is not cold keeps CALL but loses
        // DRAFT_REPLY.
        return if (lead != null || dnc.on) dialled.filterNot { it == PersonActions.Action.DRAFT_REPLY } else dialled
    }

    private val calls = setOf(
        PersonActions.Action.CALL,
        PersonActions.Action.CALL_FOR_ME,
        PersonActions.Action.PUT_ME_THROUGH,
    )
}
