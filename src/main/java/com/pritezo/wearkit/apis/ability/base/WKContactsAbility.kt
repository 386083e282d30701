/*
 * Reads and writes the device's everyday and emergency contact lists, watches both for changes and
 * for SOS events, and manages contact images keyed by a number string.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKContactsAbility {
    /**
     * Per-device maximums for the two contact lists and for images, for a caller to check before a
     * set call.
     */
    interface Compat {
        val contactsCommonMaxNumber: Int
        val contactsEmergencyMaxNumber: Int
        val contactsImageMaxNumber: Int
    }

    val compat: Compat

    fun requestContactsCommon(): Single<WKContactsCommon>

    fun setContactsCommon(common: WKContactsCommon): Completable

    fun requestContactsEmergency(): Single<WKContactsEmergency>

    fun setContactsEmergency(emergency: WKContactsEmergency): Completable

    fun observeContactsChange(): Observable<WKContactsAll>

    /**
     * Typed Any, so a subscriber learns only that an SOS came, with no detail.
     */
    fun observeSOS(): Observable<Any>

    fun setContactsImage(number: String, file: File): Observable<Int>

    fun deleteContactsImage(number: String): Completable

    fun requestContactsHasImage(): Single<List<String>>
}
