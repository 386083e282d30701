package com.pritezo.wearkit.apis.ability.file

/** Books pushed to the device. */
interface WKEBookAbility
