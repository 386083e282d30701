package com.pritezo.wearkit.apis.model.dial

/** A slot for a dial. */
class WKDialSpace
