package com.torroren.android.sdk.commons

object PatternMatcher {

    /**
     * Whether the whole device name (MODEL(MANUFACTURER), e.g. "ANA-NX9(HUAWEI)") matches the regular
     * expression [pattern].
     */
    @JvmStatic
    fun deviceNameIsMatching(pattern: String, deviceName: String): Boolean = Regex(pattern).matches(deviceName)
}
