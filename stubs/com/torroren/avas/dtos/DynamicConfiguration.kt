// Stand-in for the vendor's server client (not served by any registry): settings the server sends during a session.
package com.torroren.avas.dtos

class DynamicConfiguration(val json: String)
