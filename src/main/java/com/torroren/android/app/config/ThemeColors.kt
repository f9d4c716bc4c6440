/*
 * Supplies the app's branding to the SDK: a fixed primary color, a translucent variant of it, and
 * the scan sound and logo resources, any open one of which a subclass may override.
 */
package com.torroren.android.app.config

import android.content.Context
import android.graphics.Color
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.configs.AvBranding

open class ThemeColors : AvBranding() {
    /**
     * This is derived from universalPrimary, so overriding that changes this color and getPrimary
     * too.
     */
    open fun getTranslucentPrimary(context: Context): Int {
        return AvBranding.adjustAlpha(universalPrimary(context), 0.6f)
    }

    fun getPrimary(context: Context): Int {
        return universalPrimary(context)
    }

    override fun universalPrimary(context: Context): Int {
        return Color.parseColor("#00a8d0")
    }

    override fun scanDoneSound(context: Context): Int {
        return R.raw.harp_high_note
    }

    override fun scanLogo(context: Context): Int {
        return R.drawable.av_scan_logo
    }
}
