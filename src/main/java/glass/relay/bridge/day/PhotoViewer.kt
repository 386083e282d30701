package glass.relay.bridge.day

// ---- The viewer ---------------------------------------------------------------------------

/** Where the viewer goes after one of its items is deleted, or null when nothing is left.
 *  [count] is the roll's size before the removal. */
fun PhotoRoll.Companion.pageAfterDeleting(index: Int, count: Int): Int? =
    if (count - 1 <= 0) null else index.coerceAtLeast(0).coerceAtMost(count - 2)

/** Which pages a viewer keeps loaded: the current one and up to two on each side. */
fun PhotoRoll.Companion.pagesKept(around: Int, count: Int): IntRange {
    // An empty roll keeps nothing loaded.
    if (count <= 0) return IntRange.EMPTY
    // An out-of-range position is clamped, so the window always holds a real page.
    val center = around.coerceAtLeast(0).coerceAtMost(count - 1)
    // At most five pages: center 0 of 10 keeps 0..2, center 5 keeps 3..7.
    return (center - 2).coerceAtLeast(0).until((center + 3).coerceAtMost(count))
}

/** What an item allows in a viewer: keeping and deleting need a phone copy; handing over
 *  needs a drawer and an item that can be handed over. */
fun PhotoRoll.Companion.viewerActs(item: PhotoRoll.Item, hasDrawer: Boolean): ViewerActs =
    ViewerActs(
        save = item.onPhone,
        ask = hasDrawer && item.canHandOver,
        delete = item.onPhone,
    )

/**
 * What the viewer shows as its caption: the bar for a video, the size for a phone copy
 * (`null` when the size is unknown or negative), and otherwise that the item is kept
 * elsewhere.
 */
fun PhotoRoll.Companion.viewerCaption(item: PhotoRoll.Item, sizeBytes: Long?): ViewerCaption =
    when {
        // A video shows the bar even when a phone copy exists.
        item.isVideo -> ViewerCaption.Bar
        // A negative size shows as unknown.
        item.onPhone -> ViewerCaption.Size(sizeBytes?.takeIf { it >= 0 })
        else -> ViewerCaption.KeptByYourAI
    }

/** What the viewer's keep button says. Save follows the ITEM — a saved photo shows saved
 *  whichever page you arrive at. */
fun PhotoRoll.Companion.viewerSaved(
    item: PhotoRoll.Item,
    inGallery: Set<String>,
    savedHere: Set<String>,
): Boolean = item.onPhone && (item.name in inGallery || item.id in savedHere)

/** Page dots show for two to twenty pages. */
fun PhotoRoll.Companion.showsDots(count: Int): Boolean = count in 2..20
