/*
 * Declares how EPO file info is requested, as a Single of Optional, with isGnss choosing which
 * kind of info to request.
 */
package com.pritezo.wearkit.apis.provider

import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Single

interface WKEpoFileProvider {

    /**
     * Request epo info
     */
    fun requestEpoInfo(isGnss: Boolean): Single<Optional<WKEpoFileInfo>>
}
