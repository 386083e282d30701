package com.pritezo.wearkit.apis.model.dial

/** The kind of a dial. */
class WKDialType
