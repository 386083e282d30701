/*
 * Names the satellite systems that downloaded ephemeris files can be tagged with.
 */
package com.pritezo.wearkit.apis.model.gps

enum class WKEpoType {
    GPS,
    GLO,
    GALILEO,
    BEIDOU,
    IRN,
    QZSS,
}
