/*
 * The three kinds of row a DrawerMenuItem can be.
 */
package com.torroren.android.sdk.brand.scan.drawer.dtos

enum class MenuItemType {
    MAIN_LOGO,
    CLICK_ITEM,
    DIVIDER_ITEM
}
