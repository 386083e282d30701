package com.pritezo.wearkit.apis.model.data

/** A kind of activity goal (steps, distance, ...). */
class WKActivityAttribute
