/*
 * Keeps the SDK's settings in a private SharedPreferences file named AvSdkSharedPreferences. Each
 * mutable property is bound to one preference key through a delegate built from pref, the key and,
 * for most of them, a default. Endpoint lists for V10 and V11 have built-in default lists, and
 * each has an integer hash property beside it. resetToDefault clears the whole file at once.
 */
package com.torroren.android.sdk.commons.settings

import android.content.Context
import android.content.SharedPreferences

class AvSdkSettings(context: Context) {
    companion object {
        const val SHARED_PREF_NAME = "AvSdkSharedPreferences"
    }

    private val pref: SharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * This must be declared above the property on the next line, because Kotlin initializes
     * properties in declaration order and the delegate takes this value at construction.
     */
    val avasEndpointsV11Defaults: List<String> = listOf("endpoint-v11.service.example")
    var avasEndpointsV11: List<String> by stringList(pref, "avasEndpointsV11", avasEndpointsV11Defaults)
    var avasEndpointsV11ApiHash: Int by int(pref, "avasEndpointsV11ApiHash", 0)

    var recentInstallId: String? by stringOpt(pref, "coreRecentInstallID")

    /**
     * clear removes every key in this preferences file, not only the ones declared here. apply
     * saves the change in the background, without waiting.
     */
    fun resetToDefault() {
        pref.edit().clear().apply()
    }

    var legacyRecentSessionId: String? by stringOpt(pref, "recentSessionID")
    var isLocationPermissionDenied: Boolean by bool(pref, "isLocationPermissionDenied", false)

    /**
     * Declared before avasEndpointsV10 for the same initialization-order reason as the V11
     * defaults.
     */
    val avasEndpointsV10Defaults: List<String> = listOf(
        "https://api-1.service.example/api/",
        "https://api-2.service.example/api/",
        "https://api-3.service.example/api/"
    )
    var avasEndpointsV10: List<String> by stringList(pref, "avasEndpointsV10", avasEndpointsV10Defaults)
    var avasEndpointsV10ApiHash: Int by int(pref, "avasEndpointsV10ApiHash", 0)

    var coreV6Settings: String? by stringOpt(pref, "coreV6Settings")

    var recentSlid: String? by stringOpt(pref, "recentSLID")

    var incidentReportConfig: String? by stringOpt(pref, "incidentReportConfig")

    var suggestedUsabilityId: Long by long(pref, "suggestedUsabilityID", 0)

    var recording: Int by int(pref, "recording", 0)
}
