package com.pritezo.wearkit.apis.ability.file

/** Pictures pushed to the device. */
interface WKAlbumAbility
