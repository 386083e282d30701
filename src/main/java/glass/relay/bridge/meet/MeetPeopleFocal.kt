/*
 * The four shapes MeetPeople.focal chooses from: listed people, a reading line while working, the
 * summary, or nothing.
 */
package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said

/** What the People card's raised region shows. */
sealed class MeetPeopleFocal {
    /**
     * more counts people beyond the listed ones; seven people with four listed gives three.
     */
    data class People(val people: List<MeetPerson>, val more: Int) : MeetPeopleFocal()
    data class Reading(val line: Said) : MeetPeopleFocal()
    data class Empty(val line: String) : MeetPeopleFocal()
    data object Nothing : MeetPeopleFocal()
}
