package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineAnswer
import glass.relay.bridge.people.LineLookup
import glass.relay.bridge.people.LineRoute
import glass.relay.bridge.people.LineSentence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Selenggarakan satu pembelian, lalu **baca ulang** tiap 5 detik selama jawabannya masih pending,
 * paling banyak 6 kali, sampai Sambungan itu bernomor (`RelayLine.hasNumber`).
 *
 * [show] menampilkan jawaban ke [refused] dan [sentence].
 */
internal suspend fun negotiateCompanyLine(
    busy: MutableState<Boolean>,
    app: RelayApplication,
    refused: MutableState<Boolean>,
    sentence: MutableState<LineSentence?>,
    known: MutableState<LineLookup?>,
    show: (MutableState<Boolean>, MutableState<LineSentence?>, LineAnswer, LineRoute) -> Unit,
) {
    busy.value = true

    // Hasil pembelian pertama segera ditampilkan.
    var answer = withContext(Dispatchers.IO) { app.relayLine.buy() }
    show(refused, sentence, answer, LineRoute.BUY)

    // Jajak bernomor: baca ulang sampai Sambungan bernomor, jawaban tidak lagi pending,
    // atau 6 pembacaan ulang habis.
    var attemptsLeft = 6
    // There are at most 6 re-reads 5 s apart, so busy can stay true for about 30 s after the
    // purchase.
    while (answer.isPending && attemptsLeft > 0) {
        attemptsLeft -= 1
        // The wait comes before each read, so the first re-read happens 5 s after the purchase
        // answer.
        delay(5000)
        val line = withContext(Dispatchers.IO) { app.relayLine.read() }
        if (line.line?.hasNumber == true) {
            known.value = line
            // Sambungan sudah bernomor: anggap pembelian selesai.
            answer = LineAnswer("ok")
            show(refused, sentence, answer, LineRoute.BUY)
        }
    }
    busy.value = false

    // Kartu di bawah jawaban harus merefleksikan Sambungan terbaru.
    if (answer.ok) {
        val line = withContext(Dispatchers.IO) { app.relayLine.read() }
        known.value = line
    }
}
