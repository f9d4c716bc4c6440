// Stand-in for the vendor's server client (not served by any registry): how the device attests itself.
package com.torroren.avas.dtos

enum class AttestationMode {
    NONE,
    MANAGED,
    CMS;

    companion object {
        @JvmStatic
        fun fromInteger(i: Int): AttestationMode = values()[i]
    }
}
