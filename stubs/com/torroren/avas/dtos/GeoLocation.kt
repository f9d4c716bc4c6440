// Stand-in for the vendor's server client (not served by any registry): a device location sent to the server.
package com.torroren.avas.dtos

class GeoLocation(val source: GeoLocationSource, val latitude: Double, val longitude: Double, val accuracy: Double)
