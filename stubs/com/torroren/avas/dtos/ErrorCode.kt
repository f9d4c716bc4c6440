// Stand-in for the vendor's server client (not served by any registry): why a session failed.
package com.torroren.avas.dtos

enum class ErrorCode {
    UNKNOWN,
    INVALID_CONFIGURATION,
    CONNECTION_FAILED,
    AUTHENTICATION_FAILED,
    SERVER_ERROR,
    CLIENT_OUTDATED,
    CORE_OUTDATED,
    CONNECTION_LOST,
    POLICY_VIOLATION
}
