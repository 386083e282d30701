package com.pritezo.wearkit.apis.ability.dial

import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKDialStyleAbility {
    interface Compat {
        @Deprecated("Use getVideoMaxDurationMillis() instead")
        val videoDuration: Int
        val videoMaxDurationMillis: Long
        val isSupport: Boolean
        val isSupportMultipleBackground: Boolean
        val isSupportVideoBackground: Boolean
    }

    /** What a custom dial is made from; [customDialId] names the dial to replace. */
    class CreateInput(val customDialId: String? = null)

    /** A custom dial made and ready to install. */
    class CreateOutput(val file: File)

    /** A custom dial installed. */
    class InstallOutput(val dialId: String)

    val compat: Compat

    fun requestCloudDialStyleResources(): Single<WKDialStyleResources>

    fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint>

    fun createCustom(constraint: WKDialStyleConstraint, input: CreateInput): Single<CreateOutput>

    fun installCustom(file: File, spaceIndex: Int?): Observable<ProgressResult<InstallOutput>>
}
