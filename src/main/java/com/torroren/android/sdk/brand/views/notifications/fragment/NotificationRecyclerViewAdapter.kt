/*
 * Shows a list of Notification items as card rows. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder passes the item at the given position and the adapter to the holder's apply.
 * apply fills in the title, message, time and icon, sets the read or unread styling, and wires the
 * card click to the adapter's clickListener. The list is used exactly as passed in, and
 * getItemCount reads its size.
 */
package com.torroren.android.sdk.brand.views.notifications.fragment

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.image.ImageCache
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.views.notifications.Notification
import org.apache.commons.lang3.time.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationRecyclerViewAdapter(
        val notifications: List<Notification>,
        val context: Context): RecyclerView.Adapter<NotificationRecyclerViewAdapter.NotificationViewHolder>() {

    /** callback to notification click*/
    var clickListener: ((notification: Notification) -> Unit)? = null

    class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var cvPushNotification: CardView = itemView.findViewById(R.id.cvPushNotification)
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        var tvReceivingTime: TextView = itemView.findViewById(R.id.tvReceivingTime)
        var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        /**
         * Compares days by formatting both dates as yyyyMMdd strings in the default time zone, so
         * 23:59 and 00:01 on the next day count as different days.
         */
        private fun isSameDay(date1: Date, date2: Date): Boolean {
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
            val d1 = sdf.format(date1)
            val d2 = sdf.format(date2)
            return d1 == d2
        }

        fun apply(notification: Notification, adapter: NotificationRecyclerViewAdapter, context: Context) {

            tvTitle.text = notification.title
            tvDescription.text = notification.message

            // Expects a timestamp with milliseconds and a zone offset; a string that fails to
            // parse falls back to the current time, so that row then shows the "today" label.
            val date = try {
                DateUtils.parseDate(notification.date, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
            } catch (ex: ParseException) {
                Date()
            }

            // A date on the current day shows the localized today string; any other day shows the
            // full day-month-year and time.
            if (isSameDay(date, Date())) {
                tvReceivingTime.text = context.getString(R.string.PushNotificationToday)
            } else {
                val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
                tvReceivingTime.text = sdf.format(date)
            }

            // notification icon
            if (URLUtil.isValidUrl(notification.imageUrl)) {
                val notificationImage = ImageCache.get(notification.imageUrl!!)
                if(notificationImage != null)
                    ivIcon.setImageBitmap(notificationImage)
                else
                    ivIcon.setImageResource(0)
            } else {
                ivIcon.setImageResource(0)
            }

            val themeColors = SdkConfigs
                .appSettings
                .branding
            // notifications read/ unread color
            if (!notification.read) {
                this.tvTitle.setTypeface(null, Typeface.BOLD)
                this.tvDescription.setTypeface(null, Typeface.BOLD)
                this.tvReceivingTime.setTextColor(themeColors.universalPrimary(context))
                this.tvReceivingTime.setTypeface(null, Typeface.BOLD)
            } else {
                this.tvTitle.setTypeface(null, Typeface.NORMAL)
                this.tvDescription.setTypeface(null, Typeface.NORMAL)
                this.tvReceivingTime.setTextColor(themeColors.universalPrimary(context))
                this.tvReceivingTime.setTypeface(null, Typeface.NORMAL)
            }

            // The listener reads adapter.clickListener when the card is clicked, so a callback
            // assigned after binding still fires; while it is null, clicks do nothing.
            cvPushNotification.setOnClickListener {
                adapter.clickListener?.invoke(notification)
            }
        }

    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.apply(notifications[position], this, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.pn_cardview_row_layout, parent, false)
        return NotificationViewHolder(v)
    }

    override fun getItemCount(): Int = notifications.size
}
