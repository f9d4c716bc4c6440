// Stand-in for the vendor's legacy scanning core (not served by any registry): the states the core passes through.
package com.torroren.avcore.legacy.dtos;

public enum StateLegacy {
    FindingLabel,
    Authenticating,
    AuthenticationCompleted,
    NetworkError,
    UpdateRequired,
    Error
}
