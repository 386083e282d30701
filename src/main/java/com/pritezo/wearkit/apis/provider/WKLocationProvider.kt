/*
 * Defines how location fixes are supplied: a one-shot request that returns an Optional location,
 * and a stream of location updates configured by WKLocationObserveOptions.
 */
package com.pritezo.wearkit.apis.provider

import com.pritezo.wearkit.apis.exception.WKLocationException
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.model.gps.WKLocationObserveOptions
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKLocationProvider {

    /**
     * Request the latest location
     */
    fun requestLocation(): Single<Optional<WKLocation>>

    /**
     * Observe location changes. Unsupported unless overridden.
     */
    fun observeLocation(options: WKLocationObserveOptions = WKLocationObserveOptions()): Observable<Optional<WKLocation>> {
        // The default stream fails at once with ERROR_UNSUPPORTED, so callers must handle that
        // error for any provider that does not override it.
        return Observable.error(WKLocationException(WKLocationException.ERROR_UNSUPPORTED))
    }
}
