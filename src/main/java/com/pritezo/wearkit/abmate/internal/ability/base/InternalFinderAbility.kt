/*
 * Implements the finder ability by sending request codes through abMateManager.finderRequest. It
 * also translates the device's finder messages into the codes that callers observe.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class InternalFinderAbility(private val connector: InternalConnector) : WKFinderAbility {

    override fun findWatch(): Completable {
        return connector.abMateManager.finderRequest(
            1
        )
    }

    override fun stopFindWatch(): Completable {
        return connector.abMateManager.finderRequest(
            0
        )
    }

    override fun foundPhone(): Completable {
        return connector.abMateManager.finderRequest(
            2
        )
    }

    override fun observeFinderMessage(): Observable<Int> {
        // Device finder codes to finder message codes
        return connector.abMateManager.repository.finderMessage.map {
            // For example, a device value of 0 becomes 2, 2 becomes 3, 1 stays 1, and any other
            // value, such as 5, maps to 0.
            when (it.toInt()) {
                0 -> 2
                1 -> 1
                2 -> 3
                else -> 0
            }
        }
    }
}
