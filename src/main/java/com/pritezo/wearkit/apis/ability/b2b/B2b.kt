/*
 * Collects the partner-specific abilities behind one object.
 */
package com.pritezo.wearkit.apis.ability.b2b

import androidx.annotation.Keep
import com.pritezo.wearkit.apis.internal.ability.DefaultTitanAbility
import com.pritezo.wearkit.apis.internal.ability.DefaultUGreenAbility

interface B2b {

    @get:Keep
    val hsdAbility:HsdAbility

    /**
     * titanAbility and ugreenAbility build a new default instance on each read unless overridden;
     * hsdAbility has no default and must be implemented.
     */
    @get:Keep
    val titanAbility:TitanAbility
        get() = DefaultTitanAbility()

    @get:Keep
    val ugreenAbility:UGreenAbility
        get() = DefaultUGreenAbility()
}
