package com.torroren.android.sdk.commons

object PatternMatcher {

    /**
     * Whether the whole device name (MODEL(MANUFACTURER), e.g. "ANA-NX9(HUAWEI)") matches the regular
     * expression [pattern], ignoring case (Build.MANUFACTURER is "Xiaomi" where a pattern says XIAOMI).
     */
    @JvmStatic
    fun deviceNameIsMatching(pattern: String, deviceName: String): Boolean =
        Regex(pattern, RegexOption.IGNORE_CASE).matches(deviceName)
}
