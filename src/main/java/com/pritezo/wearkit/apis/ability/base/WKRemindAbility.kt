package com.pritezo.wearkit.apis.ability.base

/** Reminders on the device. */
interface WKRemindAbility
