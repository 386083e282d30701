package com.pritezo.wearkit.apis.model

/** The device's everyday contacts. */
class WKContactsCommon
