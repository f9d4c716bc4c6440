package com.torroren.android.sdk.integration.configs

import java.io.Serializable
import java.util.Locale

/**
 * Language of the SDK screens; subclass it to fix one.
 */
open class AvLocaleConfig : Serializable {

    /**
     * The locale to show, or null for the system locale.
     */
    open fun locale(): Locale? = null
}
