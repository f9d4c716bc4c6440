package com.torroren.android.sdk.integration.configs

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.torroren.android.elsewedy.R
import java.io.Serializable
import kotlin.math.roundToInt

/**
 * Colors, drawables and sounds for the scan UI; subclass it and override the open members. Most
 * default colors are derived from universalPrimary or universalSecondary, so overriding just those
 * two recolors every default that calls them. gray, red, yellow and the resultText and
 * resultWebViewProgress members are not open and keep their defaults. Because the class implements
 * Serializable, any state a subclass adds must also be serializable for an instance to be
 * serialized.
 */
open class AvBranding: Serializable {

    /**
     * Static helpers that need no instance; the defaults below use them to derive translucent and
     * darker variants of a base color.
     */
    companion object {
        /**
         * Helper function designed to adjust the color given into the factor requested.
         *
         * @param color The color to be adjusted.
         * @param factor The value to adjust the alpha of the original color. Must be between 0.0 (100% transparent) and 1.0 (100% opaque).
         * @return Returns the given color with opacity set.
         */
        fun adjustAlpha(@ColorInt color: Int, factor: Float): Int {
            // This scales the color's existing alpha rather than replacing it. An opaque color
            // (alpha 255) with factor 0.6 gives 153, since 255 * 0.6 = 153.0. A color that is
            // already half transparent (alpha 128) gives 77, since 76.8 rounds to 77. Keeping the
            // factor within 0.0..1.0 keeps the result within 0..255.
            val alpha = (Color.alpha(color) * factor).roundToInt()
            // Red, green and blue pass through unchanged, so only the transparency differs from
            // the input color.
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * Returns the given color with its HSV brightness replaced by the given value.
         */
        fun adjustBrightness(@ColorInt color: Int, value: Float): Int {
            // colorToHSV fills this array as hue, saturation and value.
            val hsvHolder = FloatArray(3)
            Color.colorToHSV(color, hsvHolder)
            // Only the value (brightness) component is replaced; hue and saturation are kept. The
            // value is expected in 0.0..1.0. universalPrimaryDark passes 0.32, giving the same hue
            // at 32% brightness however bright the primary color was.
            hsvHolder[2] = value
            // The single-argument HSVToColor returns a fully opaque color, so any alpha in the
            // input color is dropped.
            return Color.HSVToColor(hsvHolder)
        }
    }

    /**
     * The actionbar background is usually hidden, so defining or not defining an background color does not have an visual effect.
     */
    @ColorInt
    open fun actionbarBackground(context: Context): Int = universalPrimary(context)

    /**
     * Background color of the view.
     */
    @ColorInt
    open fun background(context: Context): Int = universalPrimary(context)

    /**
     * Background color of the instructions label.
     */
    @ColorInt
    open fun backgroundScanInstruction(context: Context): Int = adjustAlpha(universalPrimary(context), 0.6f)

    /**
     * Background color of the primary action1 button.
     */
    @ColorInt
    open fun buttonBackgroundPrimary1(context: Context): Int = universalPrimary(context)

    /**
     * Background color of the primary action2 button.
     */
    @ColorInt
    open fun buttonBackgroundPrimary2(context: Context): Int = universalSecondary(context)

    /**
     * Background color of the secondary action button.
     */
    @ColorInt
    open fun buttonBackgroundSecondary(context: Context): Int = universalSecondary(context)

    /**
     * Text color of the primary action1 button.
     */
    @ColorInt
    open fun buttonTextPrimary1(context: Context): Int = universalSecondary(context)

    /**
     * Text color of the primary action2 button.
     */
    @ColorInt
    open fun buttonTextPrimary2(context: Context): Int = universalPrimary(context)

    /**
     * Text color of the secondary action button.
     */
    @ColorInt
    open fun buttonTextSecondary(context: Context): Int = universalPrimary(context)

    /**
     * Primary checkbox color.
     */
    @ColorInt
    open fun checkboxChecked(context: Context): Int = universalPrimary(context)

    /**
     * Color of an unchecked checkbox.
     */
    @ColorInt
    open fun checkboxUnchecked(context: Context): Int = gray()

    /**
     * Primary color.
     */
    @ColorInt
    open fun colorPrimary(context: Context): Int = universalPrimary(context)

    /**
     * Background color of the title.
     */
    @ColorInt
    open fun fragmentBackgroundTitle(context: Context): Int = universalPrimary(context)

    /**
     * Optional background for circle in the center of the fragment.
     */
    @DrawableRes
    open fun fragmentBackgroundCircleCenter(): Int = Color.WHITE

    /**
     * Text color of the title.
     */
    @ColorInt
    open fun fragmentTextTitle(): Int = Color.WHITE

    /**
     * Stroke color of the fragment in default state.
     */
    @ColorInt
    open fun fragmentStrokeDefault(context: Context): Int = adjustAlpha(background(context), 0.6f)

    /**
     * Stroke color of the fragment in unauthentic state.
     */
    @ColorInt
    open fun fragmentStrokeFake(): Int = red()

    /**
     * Stroke color of the fragment in warning state.
     */
    @ColorInt
    open fun fragmentStrokeWarning(context: Context): Int = yellow()

    /**
     * A basic gray.
     */
    @ColorInt
    fun gray(): Int = Color.parseColor("#FF808080")

    /**
     * A basic red.
     */
    @ColorInt
    fun red(): Int = Color.parseColor("#FF0000")

    /**
     * A basic yellow.
     */
    @ColorInt
    fun yellow(): Int = Color.parseColor("#FFFF00")

    /**
     * Background color of the bottom button of the scan result fragment.
     */
    @ColorInt
    open fun resultButtonBottomBackground(context: Context): Int = universalSecondary(context)

    /**
     * Text color of the bottom button of the scan result fragment.
     */
    @ColorInt
    open fun resultButtonBottomText(context: Context): Int = universalPrimary(context)

    /**
     * Background color of the center button of the scan result fragment.
     */
    @ColorInt
    open fun resultButtonCenterBackground(context: Context): Int = universalPrimary(context)

    /**
     * Text color of the center button of the scan result fragment.
     */
    @ColorInt
    open fun resultButtonCenterText(context: Context): Int = universalSecondary(context)

    /**
     * Optional background of the result fragment in state 'authentic'.
     */
    @DrawableRes
    open fun resultBackgroundGeneric(): Int? = null

    /**
     * Optional background of the result fragment in state 'unauthentic'.
     */
    @DrawableRes
    open fun resultBackgroundUnauthentic(): Int? = null

    /**
     * Text color of the result in state 'authentic'.
     */
    @ColorInt
    fun resultTextAuthentic(context: Context): Int = textViewPrimary(context)

    /**
     * Text color of the result in state 'unauthentic'.
     */
    @ColorInt
    fun resultTextFake(context: Context): Int = textViewPrimary(context)

    /**
     * Color of the result text of the result fragment.
     */
    @ColorInt
    fun resultTextTitle(context: Context): Int = universalPrimary(context)

    /**
     * Color of the web view progress indicator of the result fragment.
     */
    @ColorInt
    fun resultWebViewProgress(context: Context): Int = universalPrimary(context)

    /**
     * Progress ring animation drawables for Q scans.
     */
    @DrawableRes
    open fun scanProgressRound1to5(context: Context): IntArray = intArrayOf(
        R.drawable.av_scan_progress_rounded_1,
        R.drawable.av_scan_progress_rounded_2,
        R.drawable.av_scan_progress_rounded_3,
        R.drawable.av_scan_progress_rounded_4,
        R.drawable.av_scan_progress_rounded_5
    )

    /**
     * Progress ring animation drawables for D scans.
     */
    @DrawableRes
    open fun scanProgressShield1to5(context: Context): IntArray = intArrayOf(
        R.drawable.av_scan_progress_shield_1,
        R.drawable.av_scan_progress_shield_2,
        R.drawable.av_scan_progress_shield_3,
        R.drawable.av_scan_progress_shield_4,
        R.drawable.av_scan_progress_shield_5
    )

    /**
     * Sound that is played when a scan is done.
     */
    @RawRes
    open fun scanDoneSound(context: Context): Int = R.raw.harp_high_note

    /**
     * Image to display before the scan is done.
     */
    @DrawableRes
    open fun scanImageIntro(): Int = Color.WHITE

    /**
     * Initial scan drawable for horizontal D labels.
     */
    @DrawableRes
    open fun scanInitDH(context: Context): Int = R.drawable.av_scan_init_dh

    /**
     * Initial scan drawable for vertical D labels.
     */
    @DrawableRes
    open fun scanInitDV(context: Context): Int = R.drawable.av_scan_init_dv

    /**
     * Initial scan drawable for Q labels.
     */
    @DrawableRes
    open fun scanInitQ(context: Context): Int = R.drawable.av_scan_init_q

    /**
     * Initial scan drawable for generic labels.
     */
    @DrawableRes
    open fun scanInitGeneric(context: Context): Int = R.drawable.av_scan_init_g

    /**
     * Logo drawable of the scan screen.
     */
    @DrawableRes
    open fun scanLogo(context: Context): Int = R.drawable.av_scan_logo

    /**
     * Brand drawable shown in the bracket.
     */
    @DrawableRes
    open fun bracketCrossBlue(context: Context): Int = R.drawable.av_bracket_cross_blue

    /**
     * Brand drawable shown in the bracket.
     */
    @DrawableRes
    open fun bracketCheck(context: Context): Int = R.drawable.av_bracket_check

    /**
     * Brand drawable shown in the bracket.
     */
    @DrawableRes
    open fun bracketCrossRed(context: Context): Int = R.drawable.av_bracket_cross_red

    /**
     * Drawable to display when the scan result is authentic.
     */
    @DrawableRes
    open fun scanResultAuthentic(context: Context): Int = R.drawable.av_scan_result_authentic

    /**
     * Drawable to display when the scan result is bad.
     */
    @DrawableRes
    open fun scanResultBad(context: Context): Int = R.drawable.av_scan_result_bad

    /**
     * Drawable to display when the scan has a timeout.
     */
    @DrawableRes
    open fun scanResultTimeout(context: Context): Int = R.drawable.av_scan_result_timeout

    /**
     * Drawable to display on a connection error.
     */
    @DrawableRes
    open fun scanConnectionError(context: Context): Int = R.drawable.av_scan_connection_error

    @StringRes
    open fun scanTextIntro1(): Int = Color.WHITE

    @StringRes
    open fun scanTextIntro2(): Int = Color.WHITE

    /**
     * Secondary color.
     */
    @ColorInt
    open fun universalSecondary(context: Context): Int = Color.WHITE

    /**
     * Primary color.
     */
    @ColorInt
    open fun universalPrimary(context: Context): Int = Color.parseColor("#00a8d0")

    /**
     * Primary material design dark color.
     */
    @ColorInt
    open fun universalPrimaryDark(context: Context): Int = adjustBrightness(universalPrimary(context), 0.32f)

    /**
     * Text color of the value in the center of the result screen
     */
    @ColorInt
    open fun textViewPrimary(context: Context): Int = Color.parseColor("#565655")

    /**
     * Secondary text color.
     */
    @ColorInt
    open fun textViewSecondary(context: Context): Int = Color.parseColor("#88565655")
}
