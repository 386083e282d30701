package com.pritezo.wearkit.apis.provider

/** Something the app hands the kit at build time (location, EPO files, ...). */
interface WKProvider
