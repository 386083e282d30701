/*
 * Lists, selects, installs and removes dials and the slots they occupy, and watches the dial list;
 * Compat tells a caller what the device allows.
 */
package com.pritezo.wearkit.apis.ability.dial

import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKDialAbility {
    interface Compat {
        fun isSupport(): Boolean
        fun isSupportUninstall(type: WKDialType): Boolean
        fun getDialMaxNumber(): Int
    }

    fun getCompat(): Compat

    fun requestDials(): Single<List<WKDialInfo>>

    fun requestSpaces(): Single<List<WKDialSpace>>

    fun select(dialId: String): Completable

    /**
     * spaceIndex may be null, so a file can be installed without naming a slot; emits Int values
     * while it installs.
     */
    fun install(dialId: String, file: File, spaceIndex: Int?): Observable<Int>

    fun uninstall(dialId: String): Completable

    /**
     * The overload that also names the slot to remove the dial from.
     */
    fun uninstall(dialId: String, spaceIndex: Int): Completable

    fun observeDialsChange(): Observable<List<WKDialInfo>>
}
