package com.pritezo.wearkit.apis.ability.base

/** The device's clock. */
interface WKTimeAbility
