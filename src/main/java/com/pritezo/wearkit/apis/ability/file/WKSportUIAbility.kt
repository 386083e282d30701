package com.pritezo.wearkit.apis.ability.file

/** Sport screens on the device. */
interface WKSportUIAbility
