/*
 * Turns an array of ListItem into dialog list rows. Each row shows the item's title and its icon
 * tinted with the branding's universal primary colour. Every getView call inflates a new row from
 * the layout.
 */
package com.torroren.android.ui.dialog.adapter

import android.content.Context
import android.graphics.LightingColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.elsewedy.R
import com.torroren.android.ui.dialog.item.ListItem

open class ListItemAdapter(
        private val context: Context,
        private val items: Array<ListItem>
) : BaseAdapter() {

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The item id is simply the row position.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater: LayoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val rowView = inflater.inflate(R.layout.view_list_item, parent, false)

        val title = rowView.findViewById<TextView>(R.id.tvHelp)
        val iconImageView = rowView.findViewById<ImageView>(R.id.ivHelp)

        title.text = items[position].title

        val icon = context.resources.getDrawable(
                items[position].icon,
                null
        )

        // A LightingColorFilter with multiply 0 and add set to the primary colour discards the
        // icon's own RGB and paints it entirely in that colour, while keeping the icon's alpha.
        icon.colorFilter = LightingColorFilter(
                0,
                SdkConfigs
                        .appSettings
                        .branding
                        .universalPrimary(context)
        )

        iconImageView.setImageDrawable(icon)

        return rowView
    }
}
