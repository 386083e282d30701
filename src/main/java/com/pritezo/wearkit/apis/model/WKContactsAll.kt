package com.pritezo.wearkit.apis.model

/** Both contact lists, as the device reports a change. */
class WKContactsAll
