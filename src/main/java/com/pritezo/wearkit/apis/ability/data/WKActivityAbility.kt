package com.pritezo.wearkit.apis.ability.data

/** Steps, distance and calories. */
interface WKActivityAbility
