/*
 * Configures the device screen lock and game lock, but only the screen lock can be read back.
 * Compat reports which lock kinds are supported and the password length.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Lock(screen lock/game lock)
 */
interface WKLockAbility {

    interface Compat {
        fun isSupportScreenLock(): Boolean

        /**
         * Number of characters supported for password
         */
        fun getPasswordLength(): Int
        /**
         * Covers setGameLock, which has no matching request method.
         */
        fun isSupportGameLock(): Boolean
    }

    fun getCompat(): Compat

    /**
     * Set gameLock
     */
    fun setGameLock(lock: WKGameLock): Completable

    /**
     * Set screenLock
     */
    fun setScreenLock(lock: WKScreenLock): Completable

    /**
     * Request screenLock
     */
    fun requestScreenLock(): Single<WKScreenLock>
}
