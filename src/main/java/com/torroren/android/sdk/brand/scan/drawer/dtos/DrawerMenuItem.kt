package com.torroren.android.sdk.brand.scan.drawer.dtos

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.torroren.android.sdk.brand.scan.drawer.MenuId

/**
 * One drawer row: the logo, a clickable entry with its screen, title and icon, or a divider with
 * its caption.
 */
class DrawerMenuItem(
    val type: MenuItemType,
    val menuId: MenuId? = null,
    @StringRes val title: Int? = null,
    @DrawableRes val icon: Int? = null
)
