// Stand-in for the vendor's server client (not served by any registry): one entry of the device description;
// json = true when the value is JSON text.
package com.torroren.avas.dtos

class DeviceMap(val key: String, val value: Any?, val json: Boolean = false)
