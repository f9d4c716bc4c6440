package com.torroren.android.sdk.brand.scan.drawer

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * The views of one drawer row; a row type fills only the views it has.
 */
class MenuItemViewHolder {
    var name: TextView? = null
    var icon: ImageView? = null
    var dividerLine: RelativeLayout? = null
    var background: RelativeLayout? = null
}
