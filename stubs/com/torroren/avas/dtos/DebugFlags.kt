// Stand-in for the vendor's server client (not served by any registry): debug switches of a session.
package com.torroren.avas.dtos

class DebugFlags(val enabled: Boolean)
