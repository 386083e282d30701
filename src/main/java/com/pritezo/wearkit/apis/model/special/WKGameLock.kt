/*
 * Holds an enabled flag, a password, and start and end values that default to zero.
 */
package com.pritezo.wearkit.apis.model.special

data class WKGameLock(
        val isEnabled: Boolean,
        val password: String,
        val start: Int = 0,
        val end: Int = 0,
)
