// Stand-in for the vendor's server client (not served by any registry): the sections an incident report asks for.
package com.torroren.avas.dtos

enum class IncidentSection {
    COMMENT,
    EMAIL,
    WHERE_BUY_PRODUCT,
    NAME,
    UPLOAD_PICTURE,
    COUNTRY
}
