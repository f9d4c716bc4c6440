/*
 * Renders drawer entries as list rows and picks a layout by entry type: a square logo header, a
 * section divider with a faint title and line, or a clickable row with a white-tinted icon and a
 * title. Sizes are computed from the parent list's current width on every call instead of fixed
 * dimensions. The adapter keeps one piece of state, the highlighted row index. DrawerMenu sets it
 * on click and then repaints through notifyDataSetChanged, and only clickable rows read it.
 */
package com.torroren.android.sdk.brand.scan.drawer

import android.app.Activity
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torroren.android.app.config.ThemeColors
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.drawer.dtos.DrawerMenuItem
import com.torroren.android.sdk.brand.scan.drawer.dtos.MenuItemType
import com.torroren.android.sdk.commons.ui.BackgroundFactory

/**
 * Drawer Menu Adapter
 */
class DrawerMenuAdapter(private val activity: Activity, private val branding: ThemeColors, private val items: List<DrawerMenuItem>) :
    ArrayAdapter<DrawerMenuItem>(activity.baseContext, R.layout.drawer_menu_click_item, items) {

    /**
     * Starts at 1 so the first row after the logo header is highlighted before any click; in
     * DrawerMenu's order, that row is Scanning.
     */
    private var selectedPosition = 1

    /**
     * Only stores the index; the caller must call notifyDataSetChanged for the rows to repaint.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    /**
     * A fresh view is inflated on every call and convertView is not used, so each row always gets
     * the layout of its own item type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // The holder is local to this call and never attached to the view, so it only groups the
        // child views looked up below.
        val itemHolder = MenuItemViewHolder()
        // This blank placeholder is returned unchanged if the item's type matches none of the
        // branches below.
        var viewItem = View(context)

        val item: DrawerMenuItem = items[position]
        val inflater = activity.layoutInflater
        val r = parent.context.resources

        when (item.type) {
            MenuItemType.MAIN_LOGO -> {
                viewItem = inflater.inflate(R.layout.drawer_logo_item, parent, false)

                val menuLogo = viewItem.findViewById<View>(R.id.rlMenuLogo) as RelativeLayout
                val logo = viewItem.findViewById<View>(R.id.ivMenuLogo) as ImageView

                // The logo and its container are square at half the list width; a 600 px wide
                // list, for example, gives a 300 px box. The same size is passed to the rounded
                // background.
                val h = parent.width / 2
                logo.layoutParams.height = h
                logo.layoutParams.width = h
                logo.requestLayout()
                menuLogo.layoutParams.width = h
                menuLogo.layoutParams.height = h
                menuLogo.requestLayout()

                logo.setImageResource(R.drawable.ic_logo)


                menuLogo.background = BackgroundFactory.getRoundedDrawerDrawable(
                    this.context,
                    branding,
                    Color.TRANSPARENT,
                    Color.WHITE,
                    Color.WHITE,
                    h
                )
            }

            MenuItemType.DIVIDER_ITEM -> {
                viewItem = inflater.inflate(R.layout.drawer_menu_divider_item, parent, false)

                itemHolder.name = viewItem.findViewById<View>(R.id.tvName) as TextView
                itemHolder.dividerLine = viewItem.findViewById<View>(R.id.rlDividerLine) as RelativeLayout
                itemHolder.background = viewItem.findViewById<View>(R.id.rlMenuItemBackground) as RelativeLayout

                itemHolder.name?.apply {
                    // A null title sets the text to null instead of calling getString.
                    text = item.title?.let { r.getString(it) }
                    setTextColor(Color.parseColor("#88FFFFFF"))
                }
                itemHolder.dividerLine?.apply {
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    // The height is in raw pixels, not dp, so the line looks thinner on denser
                    // screens.
                    layoutParams.height = 3
                    setBackgroundColor(Color.parseColor("#88FFFFFF"))
                }
            }
            MenuItemType.CLICK_ITEM -> {
                viewItem = inflater.inflate(R.layout.drawer_menu_click_item, parent, false)

                itemHolder.name = viewItem.findViewById<View>(R.id.tvName) as TextView
                itemHolder.icon = viewItem.findViewById<View>(R.id.ivIcon) as ImageView
                itemHolder.background = viewItem.findViewById<View>(R.id.rlMenuItemBackground) as RelativeLayout

                val rlDividerLine = viewItem.findViewById<View>(R.id.rlDividerLineClick) as RelativeLayout

                // Drawables load with no theme, and a null icon id leaves the image empty.
                val icon = item.icon?.let { r.getDrawable(it, null) }
                // LightingColorFilter multiplies each pixel's RGB by the first color and then adds
                // the second. A zero multiplier plus white therefore turns every pixel white while
                // keeping the icon's alpha outline.
                icon?.colorFilter = LightingColorFilter(Color.TRANSPARENT, Color.WHITE)
                itemHolder.icon?.apply {
                    setImageDrawable(icon)
                    // Icons are square at one ninth of the list width; a 540 px wide list gives 60
                    // px.
                    layoutParams.height = (parent.width / 9f).toInt()
                    layoutParams.width = (parent.width / 9f).toInt()
                }

                itemHolder.name?.apply {
                    text = item.title?.let { r.getString(it) }
                    setTextColor(Color.WHITE)
                }

                // The highlight uses the same translucent color as the divider text and lines.
                // Every other clickable row is reset to transparent, so at most one row is marked.
                if(position == selectedPosition){
                    itemHolder.background!!.setBackgroundColor(Color.parseColor("#88FFFFFF"))
                }
                else{
                    itemHolder.background!!.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }

        return viewItem
    }
}
