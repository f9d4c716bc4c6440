// Stand-in for the vendor's server client (not served by any registry): result and campaign pages that the
// server sends with the end of a session, replacing the label's.
package com.torroren.avas.dtos

class UrlUpdate(val resultUrls: List<ResultUrl>, val campaignUrl: String?)
