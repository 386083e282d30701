/*
 * Extends the sync ability interface with one mutable, process-wide flag that starts as true.
 */
package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.ability.base.ISyncAbility

interface WKSyncMocker : ISyncAbility {

    companion object {
        var GENERATE_ONE_DAY = true
    }
}
