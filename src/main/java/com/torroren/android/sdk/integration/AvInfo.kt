package com.torroren.android.sdk.integration

import com.torroren.avcore.CoreInfo

/**
 * Fixed identifiers of this wrapper build. Only coreVersion is read at runtime, from the native
 * core, so it can differ from version().
 */
object AvInfo {

    /**
     * Version of the wrapper.
     */
    fun version(): String = "8.0.8"

    /**
     * Build code of the wrapper.
     */
    fun buildCode(): String = "2012291639"

    /**
     * Git hash of the build.
     */
    fun gitHash(): String = "bda402446b02a92aabf6a60e5225c093dde9bf0e"

    /**
     * Version of the native core.
     */
    fun coreVersion(): String = CoreInfo.version()

}
