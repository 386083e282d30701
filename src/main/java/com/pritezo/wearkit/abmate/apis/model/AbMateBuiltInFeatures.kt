/*
 * Two feature switches; by default time is set automatically and language is not.
 */
package com.pritezo.wearkit.abmate.apis.model

data class AbMateBuiltInFeatures(
    val autoSetTime: Boolean = true,
    val autoSetLanguage: Boolean = false
)
