package glass.relay.bridge.glasses

import glass.relay.bridge.voice.AudioInputPort
import glass.relay.bridge.voice.GlassesHeadsets
import glass.relay.bridge.voice.MicPortKind
import glass.relay.bridge.voice.PhoneRoute

/**
 * Glasses candidates for the picker.
 *
 * Pure core. A scan reports many adverts; the picker wants one row per
 * device, strongest signal first.
 */
object GlassesNearby {

    /** Synthetic picker-id prefix marking a "heard, not yet paired" candidate. */
    const val HEARD_ID = "heard:"

    /**
     * Normalize and dedupe scan results into picker candidates (strongest first).
     *
     * Drops adverts without a valid address, trims names (blank becomes null),
     * keeps one row per address with its strongest signal (borrowing a name
     * from another advert of the same address when that row has none), and
     * orders by signal strength descending.
     */
    fun heard(advertisements: List<HeardPair>): List<HeardPair> =
        advertisements
            .mapNotNull { raw ->
                val address = GlassesAddress.normal(raw.address) ?: return@mapNotNull null
                raw.copy(                                            // canonical key: no case/whitespace dupes
                    address = address,
                    name = raw.name?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
            .groupBy { it.address }
            .map { (_, group) ->
                val best = group.reduce { a, b -> if (a.rssi >= b.rssi) a else b }
                // reduce keeps the earlier advert on an rssi tie. A nameless winner takes the
                // first name found in its group, whatever that advert's signal.
                best.copy(name = best.name ?: group.firstNotNullOfOrNull { it.name })
            }
            .sortedByDescending { it.rssi }

    const val SCAN_SECONDS = 10
    const val SCAN_AFTER_MS = 3_000L
    const val SCAN_REST_MS = 4_000L

    /** Fallback name for a heard row with no advertised name. */
    const val UNNAMED = "AI Glasses"

    /** Synthetic id prefix for a bonded headset matched by address. */
    const val BOND_ID = "bond:"

    /** Synthetic id prefix for a connected device found by its reported name. */
    const val CONNECTED_ID = "connected:"

    /** Synthetic id for the placeholder row of an already paired device. */
    const val PAIRED_ID = "paired"

    /**
     * Hands-free headsets whose address matches a bonded device that reports
     * a glasses-like name (or alias). Such a row takes the bonded name and
     * the normalized address.
     */
    fun byBond(headsets: List<AudioInputPort>, bonded: List<GlassesAddress.Bonded>): List<AudioInputPort> {
        // With no bonds no address can match, so the headset scan is skipped.
        if (bonded.isEmpty()) return emptyList()
        // If two bonds normalize to the same address, toMap keeps the later one.
        val ours = bonded
            .mapNotNull { device -> GlassesAddress.normal(device.address)?.let { it to device } }
            .toMap()
        return headsets
            .asSequence()
            .filter { it.kind == MicPortKind.HandsFree }
            .mapNotNull { port ->
                val address = GlassesAddress.normal(port.address) ?: return@mapNotNull null
                val device = ours[address] ?: return@mapNotNull null
                // The reported name, then the user's alias; a bond with no
                // glasses-like name yields no row.
                val name = listOfNotNull(device.name, device.alias)
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() && PhoneRoute.isGlasses(it, null) }
                    ?: return@mapNotNull null
                // Duplicate headsets at one address get the same id, so the stable sort keeps
                // their input order and distinctBy keeps the first.
                port.copy(id = BOND_ID + address, name = name, address = address)
            }
            .sortedBy { it.id }      // stable order across refreshes
            .distinctBy { it.address } // one row per address
            .toList()
    }

    /**
     * Connected devices whose reported name (or alias) classifies as glasses,
     * one row per address.
     */
    fun byProfile(connected: List<GlassesAddress.Bonded>): List<AudioInputPort> =
        connected
            .asSequence()
            .mapNotNull { d ->
                val address = GlassesAddress.normal(d.address) ?: return@mapNotNull null
                val name = listOfNotNull(d.name, d.alias)
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() && PhoneRoute.isGlasses(it, null) }
                    ?: return@mapNotNull null
                // For a duplicate address, the first connected entry in input order survives the
                // stable sort and distinctBy.
                AudioInputPort(CONNECTED_ID + address, name, MicPortKind.Other, address)
            }
            .sortedBy { it.id }
            .distinctBy { it.address }
            .toList()

    /**
     * The rows a glasses picker actually offers.
     *
     * The first non-empty source wins: glasses among the audio [headsets],
     * then headsets matched to [bonded] devices, then glasses among the
     * [connected] devices, and finally the rows of the [heard] scan.
     */
    fun offered(
        headsets: List<AudioInputPort>,
        heard: List<HeardPair>,
        bonded: List<GlassesAddress.Bonded> = emptyList(),
        connected: List<GlassesAddress.Bonded> = emptyList(),
    ): List<AudioInputPort> {
        // Sources are never merged. Each later one is consulted only when every earlier one came
        // back empty.
        val fromAudio = GlassesHeadsets.offered(headsets)
        if (fromAudio.isNotEmpty()) return fromAudio
        val fromBond = byBond(headsets, bonded)
        if (fromBond.isNotEmpty()) return fromBond
        val fromProfile = byProfile(connected)
        if (fromProfile.isNotEmpty()) return fromProfile
        // Heard rows at an address a hands-free headset already uses lead,
        // then glasses-like names, then the strongest signal.
        val headsetAddrs = headsets
            .filter { it.kind == MicPortKind.HandsFree }
            .mapNotNull { GlassesAddress.normal(it.address) }
            .toSet()
        // heard() has already dropped invalid addresses and merged duplicates. The sort is stable,
        // and a missing name is tested as an empty string. The "heard:" literal equals HEARD_ID,
        // which addressToKeep relies on.
        return heard(heard)
            .sortedWith(
                compareByDescending<HeardPair> { it.address in headsetAddrs }
                    .thenByDescending { PhoneRoute.isGlasses(it.name ?: "", null) }
                    .thenByDescending { it.rssi },
            )
            .map { AudioInputPort("heard:" + it.address, it.name ?: UNNAMED, MicPortKind.Other, it.address) }
    }

    /**
     * Picker rows for a device card.
     *
     * When nothing is offered but the device is connected, a single
     * placeholder row carries the paired name (if it is not blank).
     */
    fun listed(
        offered: List<AudioInputPort>,
        pairedName: String?,
        connected: Boolean,
    ): List<AudioInputPort> {
        // The placeholder has no address and no synthetic prefix, so addressToKeep returns null
        // for it.
        if (offered.isEmpty() && connected && !pairedName.isNullOrBlank()) {
            return listOf(
                AudioInputPort(
                    id = PAIRED_ID,
                    name = pairedName,
                    kind = MicPortKind.Other,
                ),
            )
        }
        return offered
    }

    /**
     * The normalized address to remember for a heard, bonded or connected
     * row; null for any other row.
     */
    fun addressToKeep(pair: AudioInputPort): String? {
        // A row without one of the three prefixes, such as PAIRED_ID, keeps nothing. A prefixed
        // row whose address fails normalization also yields null.
        if (!pair.id.startsWith(HEARD_ID) && !pair.id.startsWith(BOND_ID) && !pair.id.startsWith(CONNECTED_ID)) return null
        return GlassesAddress.normal(pair.address)
    }
}
