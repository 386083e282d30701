/*
 * Keeps old WKPrayerAbility references compiling as an alias of WKMuslimAbility.
 */
@file:JvmName("WKMuslimAbilityKt")

package com.pritezo.wearkit.apis.ability.special

import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * The WARNING level flags uses without breaking builds.
 */
@Deprecated(message = "Use WKMuslimAbility instead", ReplaceWith("WKMuslimAbility"), level = DeprecationLevel.WARNING)
typealias WKPrayerAbility = WKMuslimAbility
