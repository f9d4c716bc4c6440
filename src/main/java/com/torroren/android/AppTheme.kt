/*
 * Supplies the app's brand colors and drawables through ThemeColors overrides, and
 * AppDelegate.createBranding returns it. Most colors are parsed once into private fields when the
 * object is built and are returned as packed ARGB ints. No override here reads its Context. Some
 * values come from other getters: the bottom result-button colors reuse universalPrimary and the
 * inherited universalSecondary, and two getters apply 0.6 alpha to the dark text color.
 */
package com.torroren.android

import android.content.Context
import android.graphics.Color
import com.torroren.android.elsewedy.R
import com.torroren.android.app.config.ThemeColors
import com.torroren.android.sdk.integration.configs.AvBranding

class AppTheme : ThemeColors() {
    private val primaryColor = Color.parseColor("#d71a21")
    private val secondaryColor = Color.parseColor("#d2d2d4")
    private val textDarkColor = Color.parseColor("#383838")
    private val backgroundColor = Color.parseColor("#e4e5e7")
    private val accentColor = Color.parseColor("#2973ba")

    private val successColor = Color.parseColor("#62ba46")
    private val errorColor = Color.parseColor("#d82027")

    override fun universalPrimary(context: Context): Int {
        return primaryColor
    }

    override fun getTranslucentPrimary(context: Context): Int {
        return AvBranding.adjustAlpha(textDarkColor, .6f)
    }

    override fun background(context: Context): Int {
        return backgroundColor
    }

    /**
     * Calls universalPrimary, so changing that color also changes this text.
     */
    override fun resultButtonBottomText(context: Context): Int {
        return universalPrimary(context)
    }

    override fun resultButtonBottomBackground(context: Context): Int {
        return universalSecondary(context)
    }

    override fun resultButtonCenterBackground(context: Context): Int {
        return accentColor
    }

    /**
     * Parsed on every call instead of cached, with the same value as accentColor.
     */
    override fun textViewPrimary(context: Context): Int {
        return Color.parseColor("#2973ba")
    }

    override fun textViewSecondary(context: Context): Int {
        return Color.parseColor("#d71a21")
    }

    override fun backgroundScanInstruction(context: Context): Int {
        return AvBranding.adjustAlpha(textDarkColor, .6f)
    }

    /**
     * Returns a drawable resource id, not a color, as do the three result getters below.
     */
    override fun scanLogo(context: Context): Int {
        return R.drawable.ic_actionbar_logo
    }

    override fun scanResultAuthentic(context: Context): Int {
        return R.drawable.scan_result_authentic
    }

    override fun scanResultBad(context: Context): Int {
        return R.drawable.ic_non_authentic
    }

    override fun scanResultTimeout(context: Context): Int {
        return R.drawable.ic_take_too_long
    }
}
