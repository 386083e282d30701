package com.pritezo.wearkit.apis.ability.base

/** Weather pushed to the device. */
interface WKWeatherAbility
