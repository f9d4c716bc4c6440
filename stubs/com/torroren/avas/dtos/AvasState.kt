// Stand-in for the vendor's server client (not served by any registry): the connection's states, in order.
// ISOLATED: the session is over and no more data will come.
package com.torroren.avas.dtos

enum class AvasState {
    IDLE,
    CONNECTING,
    CONNECTED,
    SESSION_STARTED,
    READY,
    ISOLATED
}
