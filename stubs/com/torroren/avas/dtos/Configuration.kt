// Stand-in for the vendor's server client (not served by any registry): what a session is opened with.
package com.torroren.avas.dtos

class Configuration(
    val debugFlags: DebugFlags,
    val sessionCertificates: Array<String>?,
    val endpoints: Array<String>,
    val recentInstallId: String?,
    val apiKey: String,
    val role: String,
    val coreVersion: Version,
    val clientVersion: Version,
    val deviceMaps: Array<DeviceMap>,
    val attestationMode: AttestationMode,
    val attestationCert: String?
)
