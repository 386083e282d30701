package com.pritezo.wearkit.apis.ability.data

/** Temperature readings. */
interface WKTemperatureAbility
