/*
 * Builds the fixed list of navigation drawer entries once in the constructor and wraps it in a
 * DrawerMenuAdapter that draws them. The display order is: logo header, Scanning, Settings, an
 * optional Push notifications entry, a Help divider with Tutorial, Troubleshooting and Contact us,
 * then an About divider and About. Clicks pass through onItemClick, which updates the adapter's
 * highlighted row and hands the entry's MenuId to a caller-supplied callback. The adapter tracks
 * the highlight by list index, so reordering entries here changes which row is highlighted at
 * first.
 */
package com.torroren.android.sdk.brand.scan.drawer

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.config.ThemeColors
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.drawer.dtos.DrawerMenuItem
import com.torroren.android.sdk.brand.scan.drawer.dtos.MenuItemType
import com.torroren.android.sdk.brand.views.notifications.PlayServices

class DrawerMenu(private val activity: Activity, private val branding: ThemeColors){

    /**
     * The host attaches this adapter to its list view. onItemClick reads the clicked entry from
     * that view but sets the highlight on this adapter, so both must be the same adapter.
     */
    val adapter : DrawerMenuAdapter

    init {
        val mMenuItems: MutableList<DrawerMenuItem> = ArrayList()
        // The logo must stay first. The adapter highlights index 1 by default, which is the
        // Scanning entry only while exactly one item comes before it.
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.MAIN_LOGO
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.SCANNING,
                R.string.MenuScanning,
                R.drawable.ic_scan_menu
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.SETTINGS,
                R.string.MenuSettings,
                R.drawable.ic_settings_menu
            )
        )
        // The entry appears only if all three checks pass. When it is absent, every later entry
        // sits one index lower, which still works because the highlight is an index into this same
        // list.
        if (SdkConfigs.scanConfig
                .isPushNotificationOn() && PlayServices.areAvailable(activity)
        ) {
            val prefs = AppPreferences(activity)
            if (prefs.pushNotificationEnabled) {
                mMenuItems.add(
                    DrawerMenuItem(
                        MenuItemType.CLICK_ITEM,
                        MenuId.PUSH_NOTIFICATIONS,
                        R.string.MenuPushNotification,
                        R.drawable.ic_notifications_black_24dp
                    )
                )
            }
        }
        // Divider entries carry only a title, with no MenuId and no icon.
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.DIVIDER_ITEM,
                null,
                R.string.MenuDividerHelp
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.TUTORIAL,
                R.string.TitleTutorial,
                R.drawable.ic_tutorial_menu
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.TROUBLESHOOTING,
                R.string.HelpTroubleshooting,
                R.drawable.ic_troubleshooting_menu
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.CONTACT_US,
                R.string.HelpContactUs,
                R.drawable.ic_mail
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.DIVIDER_ITEM,
                null,
                R.string.MenuDividerAbout
            )
        )
        mMenuItems.add(
            DrawerMenuItem(
                MenuItemType.CLICK_ITEM,
                MenuId.ABOUT,
                R.string.MenuAbout,
                R.drawable.ic_about_menu
            )
        )

        adapter = DrawerMenuAdapter(this.activity, this.branding, mMenuItems)
    }

    /**
     * Body of a list click listener. parent must be non-null, because the clicked entry is read
     * from it, and the item at that position must be a DrawerMenuItem or the cast throws. The
     * callback receives null for the logo and dividers, which MenuItemClickHandler treats as a
     * no-op.
     */
    fun onItemClick(clickCallback : (MenuId?) -> Unit, parent: AdapterView<*>?, view: View?, position: Int, id: Long
    ) {
        val clickedItem = parent!!.getItemAtPosition(position) as DrawerMenuItem

        // Only clickable entries move the highlight, so tapping a divider or the logo keeps the
        // previous row marked.
        if (clickedItem.type === MenuItemType.CLICK_ITEM) {
            adapter.setSelectedPosition(position)
        }
        // setSelectedPosition does not redraw anything itself, so this refresh is what moves the
        // highlight on screen.
        adapter.notifyDataSetChanged()

        clickCallback(clickedItem.menuId)
    }
}
