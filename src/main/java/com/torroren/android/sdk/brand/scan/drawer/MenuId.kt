package com.torroren.android.sdk.brand.scan.drawer

/**
 * The screens a drawer entry can open.
 */
enum class MenuId {
    SCANNING,
    SETTINGS,
    PUSH_NOTIFICATIONS,
    SCAN_SETTINGS,
    PRIVACY_SETTINGS,
    TUTORIAL,
    TROUBLESHOOTING,
    CONTACT_US,
    ABOUT
}
