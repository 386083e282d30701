/*
 * Supplies My People's text from string resources, formatting a count or a service name into their
 * templates.
 */
package glass.relay.app.ui

import android.content.res.Resources
import glass.relay.app.R
import glass.relay.bridge.meet.MeetPeopleWords

/** My People's words, read from Android string resources on each access. */
class MeetPeopleWordsRes(private val res: Resources) : MeetPeopleWords {
    /**
     * Built once at construction from the same resources, whereas the other words are looked up
     * again on every read.
     */
    override val calendar = MeetCalendarWordsRes(res)

    override fun more(count: Int) = res.getString(R.string.meet_people_more, count)
    override val connected: String get() = res.getString(R.string.meet_apps_connected)
    override val added: String get() = res.getString(R.string.meet_people_added)
    override val workingOnIt: String get() = res.getString(R.string.meet_people_working_on_it)
    override fun notAFile(service: String) = res.getString(R.string.meet_people_not_a_file, service)
    override val notAnExport: String get() = res.getString(R.string.people_export_refused)
}
