// Stand-in for the vendor's scanning core (not served by any registry): the core's product name and version.
package com.torroren.avcore

object CoreInfo {

    @JvmStatic
    fun productName(): String = "avcore-stand-in"

    @JvmStatic
    fun version(): String = "7.0.0"
}
