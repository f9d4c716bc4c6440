// Stand-in for the vendor's server client (not served by any registry): a component's name and version.
package com.torroren.avas.dtos

class Version(val productName: String, val version: String, val gitCommit: String)
