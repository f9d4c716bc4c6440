// Stand-in for the vendor's server client (not served by any registry): what the server knows of a label.
package com.torroren.avas.dtos

class LabelData(
    val slid: Long,
    val resultUrls: List<ResultUrl>?,
    val campaignUrl: String?,
    val incidentSections: Array<IncidentSection>?
)
