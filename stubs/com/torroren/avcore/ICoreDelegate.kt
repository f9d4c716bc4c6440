// Stand-in for the vendor's scanning core (not served by any registry): the host side of the core.
package com.torroren.avcore

import com.torroren.avcore.dtos.HostCall
import com.torroren.commons.dtos.PieceOfIntelligence

interface ICoreDelegate {

    /** Returns true when the host handled the call. */
    fun coreHostCall(hostCall: HostCall): Boolean

    /** Evidence the core found, to go to the server. */
    fun corePoiPublished(poi: PieceOfIntelligence)
}
