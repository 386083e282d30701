package com.pritezo.wearkit.apis.ability.data

/** Sport sessions. */
interface WKSportAbility
