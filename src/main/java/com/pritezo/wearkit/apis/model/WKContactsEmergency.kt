package com.pritezo.wearkit.apis.model

/** The device's emergency contacts. */
class WKContactsEmergency
