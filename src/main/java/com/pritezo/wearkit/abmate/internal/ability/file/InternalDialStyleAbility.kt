/*
 * Reports every dial style feature as unsupported: the compat flags all read false, and each
 * request, create or install call returns a stream that fails with WKUnsupportedException when
 * subscribed. Callers can check compat.isSupport first to avoid these errors.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File
import timber.log.Timber

internal class InternalDialStyleAbility : WKDialStyleAbility {

    /**
     * The video limits still report a 5 second cap even though isSupport is false, so the
     * deprecated seconds value and the millisecond value agree, at 5 and 5000.
     */
    override val compat: WKDialStyleAbility.Compat = object : WKDialStyleAbility.Compat {
        @Deprecated("Use getVideoMaxDurationMillis() instead")
        override val videoDuration: Int
            get() = 5

        override val videoMaxDurationMillis: Long
            get() = 5000L

        override val isSupport: Boolean
            get() = false

        override val isSupportMultipleBackground: Boolean
            get() = false

        override val isSupportVideoBackground: Boolean
            get() = false
    }

    /**
     * The errors are delivered through the Rx stream on subscription rather than thrown when the
     * method is called.
     */
    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        return Single.error(WKUnsupportedException())
    }

    override fun createCustom(constraint: WKDialStyleConstraint, input: WKDialStyleAbility.CreateInput): Single<WKDialStyleAbility.CreateOutput> {
        // A non-empty customDialId only adds a warning to the log; the call fails the same way
        // with or without it.
        if (!input.customDialId.isNullOrEmpty()) {
            Timber.w("customDialId is ignored: only FIT_CLOUD GUI dials support it")
        }
        return Single.error(WKUnsupportedException())
    }

    override fun installCustom(file: File, spaceIndex: Int?): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        return Observable.error(WKUnsupportedException())
    }
}
