// Stand-in for the vendor's server client (not served by any registry): the host side of AvasClient.
package com.torroren.avas

import com.torroren.avas.dtos.AvasState
import com.torroren.avas.dtos.DynamicConfiguration
import com.torroren.avas.dtos.ErrorCode
import com.torroren.avas.dtos.LabelData
import com.torroren.avas.dtos.ParticipantResult
import com.torroren.avas.dtos.UrlUpdate
import com.torroren.commons.dtos.PieceOfIntelligence

interface IAvasDelegate {
    fun avasDynamicConfigReceived(config: DynamicConfiguration)
    fun avasError(code: ErrorCode, error: String, urlString: String?)
    fun avasLabelDataReceived(labelData: LabelData)
    fun avasParticipantLeftReceived(role: String)
    fun avasParticipantResultReceived(pr: ParticipantResult)
    fun avasPoiReceived(poi: PieceOfIntelligence)
    fun avasSessionEnded(attestationToken: ByteArray, urlUpdate: UrlUpdate?)
    fun avasSessionStarted(nodeId: String, sessionId: String, installId: String)
    fun avasStateChanged(avasState: AvasState)
    fun avasTccReceived(tcc: String)
}
