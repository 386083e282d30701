/*
 * Holds a screen lock's enabled flag and its password string.
 */
package com.pritezo.wearkit.apis.model.special

data class WKScreenLock(
        val isEnabled: Boolean,
        val password: String,
)
