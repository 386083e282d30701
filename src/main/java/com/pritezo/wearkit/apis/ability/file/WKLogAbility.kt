package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKLogAbility {
    interface Compat {
        val isSupport: Boolean
    }

    val compat: Compat

    /** Pulls the device's logs; the last result carries them zipped. */
    fun pull(): Observable<ProgressResult<File>>
}
