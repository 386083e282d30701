package com.pritezo.wearkit.apis.ability.base

/** Media control between phone and device. */
interface WKMediaAbility
