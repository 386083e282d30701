package com.pritezo.wearkit.base.connector

import com.polidea.rxandroidble3.RxBleConnection
import java.io.IOException

/** How a connect authenticates with the device. */
enum class AuthMode {
    /** Authenticate when the device asks for it. */
    AUTO,

    /** Connect without authenticating. */
    NONE,
}

/** When a connector tries again after the link failed or dropped. */
enum class AutoReconnectMode {
    NEVER,

    /** Only while the app is in front. */
    FOREGROUND,

    ALWAYS,
}

/** Where a connector is, in the order a link goes up. */
enum class ConnectorState {
    DISCONNECTED,

    /** Waiting before the next try. */
    PRE_CONNECTING,

    /** The BLE link is being made. */
    CONNECTING,

    /** The link is up and the handshake runs. */
    PRE_CONNECTED,

    CONNECTED,
}

/** A failed or dropped link; [retryContinue] tells whether the connector tries again. */
data class ConnectorError(
    val throwable: Throwable,
    val retryNumber: Int,
    val retryContinue: Boolean,
)

/** Why the connector is not connected. */
enum class DisconnectedCause {
    NONE,

    /** The app disconnected or closed it. */
    USER,

    /** Making the link or the handshake failed. */
    CONNECT_FAILED,

    /** A link that was up went down. */
    CONNECTION_LOST,
}

/** The error behind the last [DisconnectedCause] other than USER. */
data class DisconnectedReason(val cause: DisconnectedCause, val throwable: Throwable?)

/** A failure that ends the link attempt under way rather than the connector's work as a whole. */
interface InterruptedConnectionException

/** A classic (SPP) link failed. */
class SppIOException(message: String?, cause: Throwable? = null) : IOException(message, cause)

/** A link to the device, held by a [BaseConnector] while it is up. */
abstract class BaseConnection

/** A BLE link. */
open class BleBaseConnection(val rxBleConnection: RxBleConnection) : BaseConnection()
