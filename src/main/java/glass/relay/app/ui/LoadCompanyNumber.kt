package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.box.BoxLookup
import glass.relay.bridge.people.LineLookup

/**
 * Baca Sambungan perusahaan, nomor sendiri, dan apakah kotak milik sendiri ditemukan di direktori.
 */
internal suspend fun loadCompanyNumber(app: RelayApplication): Triple<LineLookup, String?, Boolean> {
    // The three reads run one after another; the triple holds line, own number, then whether the
    // own box was found.
    val line = app.relayLine.read()
    val number = app.ownNumber.read().number
    val owns = app.directory.mine() is BoxLookup.Found
    return Triple(line, number, owns)
}
