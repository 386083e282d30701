package glass.relay.bridge.feed

import glass.relay.bridge.jobs.DoneCard

/** One page of Done. `more` tells the reader that another page follows. */
data class DonePage(val cards: List<DoneCard>, val more: Boolean)
