package com.pritezo.wearkit.apis.ability.base

/** Setting the device's language. */
interface WKLanguageAbility
