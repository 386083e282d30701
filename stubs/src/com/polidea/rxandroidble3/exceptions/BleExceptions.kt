// Stand-in for the exception classes of the RxAndroidBle library (com.polidea.rxandroidble3), which no
// registry here serves: the classes and fields that the glasses code reads.
package com.polidea.rxandroidble3.exceptions

import java.util.UUID

open class BleException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)

/** The link to [bluetoothDeviceAddress] went down; [state] is the GATT status that took it down. */
class BleDisconnectedException @JvmOverloads constructor(
    @JvmField val bluetoothDeviceAddress: String = "",
    @JvmField val state: Int = UNKNOWN_STATUS,
    cause: Throwable? = null,
) : BleException("Disconnected from $bluetoothDeviceAddress with status $state", cause) {
    companion object {
        const val UNKNOWN_STATUS = -1
    }
}

/** A GATT operation answered with a status other than success. */
open class BleGattException(val status: Int, message: String? = null) :
    BleException(message ?: "GATT operation failed with status $status")

/** A scan could not start; [reason] is one of the constants below. */
class BleScanException(val reason: Int, cause: Throwable? = null) : BleException("Scan failed, reason $reason", cause) {
    companion object {
        const val BLUETOOTH_CANNOT_START = 0
        const val BLUETOOTH_DISABLED = 1
        const val BLUETOOTH_NOT_AVAILABLE = 2
        const val LOCATION_PERMISSION_MISSING = 3
        const val LOCATION_SERVICES_DISABLED = 4
        const val SCAN_FAILED_ALREADY_STARTED = 5
        const val SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = 6
        const val SCAN_FAILED_INTERNAL_ERROR = 7
        const val SCAN_FAILED_FEATURE_UNSUPPORTED = 8
        const val UNKNOWN_ERROR_CODE = Int.MAX_VALUE
    }
}

class BleCharacteristicNotFoundException(val charactersisticUUID: UUID) :
    BleException("Characteristic not found with UUID $charactersisticUUID")
