/*
 * Text the people chapter shows, including counts, a service name for the file error, and calendar
 * words.
 */
package glass.relay.bridge.meet

interface MeetPeopleWords {
    val added: String

    /** Names claimed for a person already on screen. */
    fun more(count: Int): String

    val workingOnIt: String

    val connected: String

    val notAnExport: String

    fun notAFile(service: String): String

    val calendar: MeetCalendarWords
}
