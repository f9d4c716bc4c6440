/*
 * Lists this device's notifications from the server. onViewCreated styles the top bar and starts a
 * coroutine tied to the view. On the IO dispatcher it fetches the list for the push token and
 * preloads the valid image URLs. Back on the main thread it hands the list to a new adapter. The
 * adapter's click goes to open, which shows the notification in a dialog. For an unread item, open
 * also sets the read flag locally before telling the server.
 */
package com.torroren.android.sdk.brand.views.notifications.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.image.ImageCache
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.views.notifications.Notification
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.sdk.brand.views.notifications.NotificationRegistrationFlow
import com.torroren.android.ui.dialog.DialogHelper
import com.torroren.android.util.display.DisplayMetricsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The notifications of this device from the notification server. The list and its images are
 * loaded off the main thread each time the view is created; a tapped notification opens in a
 * dialog and is marked read.
 */
class NotificationFragment(private val backend: NotificationBackend) : Fragment() {

    private val dialogHelper = DialogHelper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val themeColors = SdkConfigs.appSettings.branding
        view.findViewById<RelativeLayout>(R.id.rlTopBar).apply {
            setBackgroundColor(themeColors.fragmentBackgroundTitle(context))
            layoutParams.height = DisplayMetricsHelper.getActionBarHeight(context).toInt()
        }
        view.findViewById<AppCompatTextView>(R.id.tvTopBarTitle).setTextColor(themeColors.fragmentTextTitle())

        val list = view.findViewById<RecyclerView>(R.id.rvNotifications)
        list.layoutManager = LinearLayoutManager(context)
        // pushToken creates and stores a token if none exists yet, so the list is asked for under
        // the same token the registration flow uses.
        val token = NotificationRegistrationFlow.pushToken(AppPreferences(context))
        // The view lifecycle scope is cancelled when the view is destroyed, so a late reply never
        // sets an adapter on a discarded RecyclerView.
        viewLifecycleOwner.lifecycleScope.launch {
            val notifications = withContext(Dispatchers.IO) {
                // onEach returns the same list, so preloading is only a side step; the image cache
                // only receives URLs that URLUtil accepts.
                backend.notifications(token).onEach { notification ->
                    notification.imageUrl?.takeIf { URLUtil.isValidUrl(it) }?.let { ImageCache.preload(it) }
                }
            }
            list.adapter = NotificationRecyclerViewAdapter(notifications, context).apply {
                clickListener = { notification -> open(notification, token, this) }
            }
        }
    }

    private fun open(notification: Notification, token: String, adapter: NotificationRecyclerViewAdapter) {
        // A missing title or message shows as an empty string, and the dialog's click handler does
        // nothing.
        dialogHelper.show(notification.title.orEmpty(), notification.message.orEmpty(), requireContext()) { _, _ -> }
        // The read flag is set before the server call, so the row redraws as read at once and
        // later taps send nothing more, whatever markRead returns.
        if (!notification.read) {
            notification.read = true
            adapter.notifyItemChanged(adapter.notifications.indexOf(notification))
            // The fragment's scope, unlike the view scope above, is not cancelled when only the
            // view is destroyed.
            lifecycleScope.launch(Dispatchers.IO) { backend.markRead(token, notification) }
        }
    }
}
