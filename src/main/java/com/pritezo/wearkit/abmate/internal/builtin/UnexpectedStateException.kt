/*
 * Runtime exception marked as InterruptedConnectionException, raised by the bonding step when
 * local state blocks it.
 */
package com.pritezo.wearkit.abmate.internal.builtin

import com.pritezo.wearkit.base.connector.InterruptedConnectionException

internal class UnexpectedStateException(
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause),
    InterruptedConnectionException
