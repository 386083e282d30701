/*
 * Declares an empty class with no members and no constructor parameters.
 */
package com.pritezo.wearkit.abmate.apis

class WifiP2pSocket
