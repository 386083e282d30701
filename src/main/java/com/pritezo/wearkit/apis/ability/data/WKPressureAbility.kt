package com.pritezo.wearkit.apis.ability.data

/** Stress readings. */
interface WKPressureAbility
