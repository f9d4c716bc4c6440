// Stand-in for the vendor's scanning core (not served by any registry): a call from the core to its host.
package com.torroren.avcore.dtos

class HostCall(val name: String, val argumentsJson: String) {
    override fun toString(): String = "HostCall($name, $argumentsJson)"
}
