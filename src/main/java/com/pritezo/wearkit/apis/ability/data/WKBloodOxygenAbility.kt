package com.pritezo.wearkit.apis.ability.data

/** Blood oxygen readings. */
interface WKBloodOxygenAbility
