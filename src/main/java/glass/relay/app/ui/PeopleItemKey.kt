/*
 * Maps a lazy list index to the key of the person row at that index.
 */
package glass.relay.app.ui

import glass.relay.bridge.people.PersonRow

class PeopleItemKey(private val key: (PersonRow) -> Any, private val items: List<PersonRow>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
