/*
 * The kinds of device that WKDeviceInfo and ExternalSyncData report.
 */
package com.pritezo.wearkit.apis.model.core

enum class WKDeviceType {
    AB_MATE,
}
