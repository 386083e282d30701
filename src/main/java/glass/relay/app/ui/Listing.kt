/*
 * Models the outcomes of loading a footage list: the items, still loading, refused, or offline.
 */
package glass.relay.app.ui

import glass.relay.bridge.day.Footage

sealed class Listing {
    data class Items(val items: List<Footage.Item>) : Listing()
    data object Loading : Listing()
    data object Refused : Listing()
    data object Offline : Listing()
}
