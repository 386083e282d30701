/*
 * Maps a lazy list index to the content type of the person row there, which lazy lists use to pick
 * a reuse pool.
 */
package glass.relay.app.ui

import glass.relay.bridge.people.PersonRow

class PeopleItemType(private val contentType: (PersonRow) -> Any?, private val items: List<PersonRow>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
