/*
 * Orders files by comparing only their names as strings, so parent folders play no part.
 */
package glass.relay.app.ui

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders files by name. */
class ByNameComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
