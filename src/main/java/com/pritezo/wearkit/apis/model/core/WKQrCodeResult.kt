package com.pritezo.wearkit.apis.model.core

/** A device named by a QR code. */
class WKQrCodeResult
