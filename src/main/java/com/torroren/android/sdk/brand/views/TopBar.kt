package com.torroren.android.sdk.brand.views

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.util.display.DisplayMetricsHelper

/**
 * Gives a help screen's top bar the look of the other brand screens: the branding's title colours
 * and the action bar height, truncated to whole pixels.
 */
fun styleTopBar(context: Context, topBar: RelativeLayout, title: TextView) {
    val branding = SdkConfigs.appSettings.branding
    topBar.setBackgroundColor(branding.fragmentBackgroundTitle(context))
    topBar.layoutParams.height = DisplayMetricsHelper.getActionBarHeight(context).toInt()
    title.setTextColor(branding.fragmentTextTitle())
}
