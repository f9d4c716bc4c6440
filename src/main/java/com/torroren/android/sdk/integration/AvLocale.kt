package com.torroren.android.sdk.integration

import android.content.Context
import android.content.res.Configuration
import com.torroren.android.sdk.integration.configs.AvLocaleConfig

object AvLocale {

    /**
     * A context whose configuration carries the locale of [localeConfig], or [context] itself when the
     * config names none (the system locale).
     */
    @JvmStatic
    fun reconfigureContextWithLocale(context: Context, localeConfig: AvLocaleConfig): Context {
        val locale = localeConfig.locale() ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
