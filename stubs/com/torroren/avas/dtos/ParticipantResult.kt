// Stand-in for the vendor's server client (not served by any registry): another participant's verdict on the label.
package com.torroren.avas.dtos

class ParticipantResult(val role: String, val authResult: String)
