/*
 * Builds the settings screen with sound, vibration and push notification switches. onCreateView
 * only inflates the layout; all theming, visibility and preference wiring happen in onStart, so
 * they run again each time the fragment starts. Each switch starts from its AppPreferences value
 * and writes every change back. The push switch also notifies the host activity and restarts its
 * registration flow. The push rows are hidden when the scan config turns push off, and greyed out
 * when Play Services are unavailable.
 */
package com.torroren.android.sdk.brand.views.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.util.display.DisplayMetricsHelper
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.views.notifications.PlayServices
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import kotlinx.coroutines.launch

open class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // The top bar takes the branding title colors, and its height is set to the action bar
        // height converted to whole pixels.
        context?.let {
            val themeColors = SdkConfigs
                .appSettings
                .branding

            view!!.findViewById<RelativeLayout>(R.id.rlTopBar).setBackgroundColor(themeColors.fragmentBackgroundTitle(it))
            view!!.findViewById<RelativeLayout>(R.id.rlTopBar).layoutParams.height = DisplayMetricsHelper.getActionBarHeight(it).toInt()
            view!!.findViewById<AppCompatTextView>(R.id.tvTopBarTitle).setTextColor(themeColors.fragmentTextTitle())

            // All three switches receive the same branding colors through BackgroundFactory.
            BackgroundFactory.setSwitchButtonColor(it, themeColors, view!!.findViewById(R.id.switchSound))
            BackgroundFactory.setSwitchButtonColor(it, themeColors, view!!.findViewById(R.id.switchVibration))
            BackgroundFactory.setSwitchButtonColor(it, themeColors, view!!.findViewById(R.id.switchPushNotifications))

            view!!.findViewById<AppCompatTextView>(R.id.tvScanOptionMain).setTextColor(themeColors.getPrimary(it))
            view!!.findViewById<AppCompatTextView>(R.id.tvAdditionalOptionMain).setTextColor(themeColors.getPrimary(it))
        }

        // With push off in the scan config, both the additional-config and push rows are removed
        // from the layout. Otherwise, if Play Services are missing, the push row is drawn at half
        // opacity, its switch ignores taps, and its text is replaced with the not-supported
        // message. The switch's checked state is still loaded below.
        if (!SdkConfigs.scanConfig.isPushNotificationOn()) {
            view!!.findViewById<RelativeLayout>(R.id.rlAdditionalConfig).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.rlPushNotifications).visibility = View.GONE
        } else {
            // Check for push notifications support
            if (!PlayServices.areAvailable(requireActivity())) {
                view!!.findViewById<RelativeLayout>(R.id.rlPushNotifications).alpha = 0.5f
                view!!.findViewById<RelativeLayout>(R.id.rlPushNotifications).findViewById<Switch>(R.id.switchPushNotifications).isClickable = false
                view!!.findViewById<RelativeLayout>(R.id.rlPushNotifications).findViewById<AppCompatTextView>(R.id.tvPushNotificationText).text = resources.getString(R.string.PushNotificationsNotSupported)
            }
        }

        // Load preferences and set switch buttons
        context?.let {
            val prefs = AppPreferences(it)

            // The checked states are assigned before the listeners below are attached, so on this
            // pass loading them neither writes back to preferences nor starts the registration
            // flow.
            view!!.findViewById<Switch>(R.id.switchSound).isChecked = prefs.isSoundOn
            view!!.findViewById<Switch>(R.id.switchVibration).isChecked = prefs.isVibrationOn
            view!!.findViewById<Switch>(R.id.switchPushNotifications).isChecked = prefs.pushNotificationEnabled

            view!!.findViewById<Switch>(R.id.switchSound).setOnCheckedChangeListener { _, isChecked -> prefs.isSoundOn = isChecked }
            view!!.findViewById<Switch>(R.id.switchVibration).setOnCheckedChangeListener { _, isChecked -> prefs.isVibrationOn = isChecked }
            // restart the notification registration flow on switch change
            view!!.findViewById<Switch>(R.id.switchPushNotifications).setOnCheckedChangeListener { _, isChecked ->
                prefs.pushNotificationEnabled = isChecked
                // This cast requires the host to be an AvBrandMainActivity. The preference is
                // saved before the activity callback so that the callback and the flow see the new
                // value. The flow is launched in the view lifecycle scope, which cancels it when
                // the view is destroyed; if notificationRegistrationFlow is null, nothing starts.
                val activity = requireActivity() as AvBrandMainActivity
                activity.onPushNotificationSettingChanged()
                viewLifecycleOwner.lifecycleScope.launch {
                    activity.notificationRegistrationFlow?.start()
                }
            }
        }
    }
}
