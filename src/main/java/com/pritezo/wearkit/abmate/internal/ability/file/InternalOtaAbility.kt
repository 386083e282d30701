/*
 * Runs firmware OTA by handing the file directly to the shared InternalFileAbility's ota stream.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import io.reactivex.rxjava3.core.Observable
import java.io.File

internal class InternalOtaAbility(
    val fileAbility: InternalFileAbility,
) : WKOtaAbility {

    /**
     * The emitted Int values come unchanged from fileAbility.ota.
     */
    override fun ota(file: File): Observable<Int> {
        return fileAbility.ota(file)
    }
}
