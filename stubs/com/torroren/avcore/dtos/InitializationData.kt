// Stand-in for the vendor's scanning core (not served by any registry): the core's start settings.
package com.torroren.avcore.dtos

class InitializationData(val role: String, val pid: PidController) {

    /** Gains of the core's exposure controller. */
    class PidController(val kp: Double, val ki: Double, val kd: Double)
}
