package com.torroren.android.sdk.integration.configs

import java.io.Serializable

/**
 * Security policy of the scan; the SDK reads no member of it yet.
 */
open class AvSecurityPolicy : Serializable
