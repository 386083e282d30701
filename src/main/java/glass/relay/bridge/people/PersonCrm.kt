/*
 * Groups a person's CRM data, decoded from a JSON payload inside PeopleJson.read, which makes the
 * result nullable.
 */
package glass.relay.bridge.people

data class PersonCrm(
    val lead: LeadCard? = null,
    val dnc: DoNotContact = DoNotContact(),
    val drafts: List<Draft> = emptyList(),
    val ig: PersonDM? = null,
) {
    companion object {
        fun decode(payload: Any?): PersonCrm? = PeopleJson.read {
            val json = PeopleJson.obj(payload)
            PersonCrm(
                lead = json.optJSONObject("lead")?.let(LeadCard::decode),
                dnc = json.optJSONObject("dnc")?.let(DoNotContact::decode) ?: DoNotContact(),
                drafts = PeopleJson.list(json, "drafts", Draft::decode),
                ig = json.optJSONObject("ig")?.let(PersonDM::decode),
            )
        }
    }
}
