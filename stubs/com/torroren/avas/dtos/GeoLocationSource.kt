// Stand-in for the vendor's server client (not served by any registry): where a location came from.
package com.torroren.avas.dtos

enum class GeoLocationSource {
    FUSED,
    GEOIP,
    GPS,
    NETWORK,
    UNKNOWN
}
