/*
 * Implements the contacts ability with no contacts support. Every request, set, image upload,
 * image delete and image-list query fails at once with WKUnsupportedException. The change and SOS
 * streams never emit, complete or fail. Every compat limit is zero.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKContactsAll
import com.pritezo.wearkit.apis.model.WKContactsCommon
import com.pritezo.wearkit.apis.model.WKContactsEmergency
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class InternalContactsAbility : WKContactsAbility {

    override fun requestContactsCommon(): Single<WKContactsCommon> {
        return Single.error(WKUnsupportedException())
    }

    override fun setContactsCommon(common: WKContactsCommon): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestContactsEmergency(): Single<WKContactsEmergency> {
        return Single.error(WKUnsupportedException())
    }

    override fun setContactsEmergency(emergency: WKContactsEmergency): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun observeContactsChange(): Observable<WKContactsAll> {
        // Unlike the calls above, these observers do not error: a subscriber just never receives a
        // value, so any timeout has to come from the caller.
        return Observable.never()
    }

    override fun observeSOS(): Observable<Any> {
        return Observable.never()
    }

    /**
     * The return type is an Observable of Int rather than a Completable, but here it errors before
     * any value is emitted.
     */
    override fun setContactsImage(number: String, file: File): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteContactsImage(number: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestContactsHasImage(): Single<List<String>> {
        return Single.error(WKUnsupportedException())
    }

    /**
     * The maximum is zero for common, emergency and image contacts.
     */
    override val compat: WKContactsAbility.Compat = object : WKContactsAbility.Compat {
        override val contactsCommonMaxNumber: Int = 0
        override val contactsEmergencyMaxNumber: Int = 0
        override val contactsImageMaxNumber: Int = 0
    }

}
