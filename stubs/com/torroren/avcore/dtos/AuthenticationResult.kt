// Stand-in for the vendor's scanning core (not served by any registry): the results a scan can end with.
package com.torroren.avcore.dtos

enum class AuthenticationResult {
    AUTHENTIC,
    NOT_AUTHENTIC,
    COUNTERFEIT,
    CONTRADICTING_EVIDENCE,
    STANDARD_2D_CODE,
    UNSUPPORTED_LABEL,
    TIME_OUT,
    ERROR,
    CANCELED
}
