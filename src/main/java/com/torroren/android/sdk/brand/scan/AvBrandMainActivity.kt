package com.torroren.android.sdk.brand.scan

import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.drawer.DrawerMenu
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.incident.IncidentReportFragment
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.sdk.brand.views.notifications.NotificationRegistrationFlow
import com.torroren.android.sdk.brand.views.notifications.PlayServices
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.ScanActivity
import kotlinx.coroutines.launch

/**
 * The app's launcher activity: the SDK's scan activity with the brand's scan screen, a side
 * drawer that opens the app's screens, and the push notification setup.
 */
class AvBrandMainActivity : ScanActivity(SdkConfigs.appSettings.branding, SdkConfigs.scanConfig) {

    /** Set while push notifications are on; the drawer then lists Notifications. */
    var notificationBackend: NotificationBackend? = null
    /** Set while the scan config turns push on and Play services are there. */
    var notificationRegistrationFlow: NotificationRegistrationFlow? = null

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerList: ListView
    private var drawerMenu: DrawerMenu? = null
    /** The entry of the last tapped clickable row; a rebuilt drawer highlights it again. */
    private var shownMenuId = MenuId.SCANNING

    companion object {
        /** The activity's notification backend; null while push notifications are off. */
        fun getNotificationBackend(activity: AvBrandMainActivity): NotificationBackend? = activity.notificationBackend
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scan layout of the base, inside a drawer layout that adds the menu list.
        setContentView(R.layout.activity_brand_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        customizeActionBar()

        drawerLayout = findViewById(R.id.drawerLayout)
        drawerList = findViewById(R.id.lvDrawerMenu)
        drawerList.setBackgroundColor(branding.universalPrimary(this))
        ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.MenuOpen, R.string.MenuClose).also {
            drawerLayout.addDrawerListener(it)
            it.syncState()
        }
        drawerList.setOnItemClickListener { parent, view, position, id ->
            drawerMenu?.onItemClick({ menuId ->
                drawerLayout.closeDrawers()
                if (menuId != null) shownMenuId = menuId
                MenuItemClickHandler(menuId, this).run()
            }, parent, view, position, id)
        }

        onPushNotificationSettingChanged()
        lifecycleScope.launch { notificationRegistrationFlow?.start() }
    }

    /**
     * Reads the push conditions again: the notification backend, the registration flow and the
     * drawer entries follow them.
     */
    fun onPushNotificationSettingChanged() {
        val pushSupported = SdkConfigs.scanConfig.isPushNotificationOn() && PlayServices.areAvailable(this)
        val backend = NotificationBackend(SdkConfigs.appSettings.notificationUrl!!)
        notificationBackend = if (pushSupported && AppPreferences(this).pushNotificationEnabled) backend else null
        notificationRegistrationFlow = if (pushSupported) NotificationRegistrationFlow(this, backend) else null
        drawerMenu = DrawerMenu(this, SdkConfigs.appSettings.branding).also { drawerList.adapter = it.adapter }
        // A new adapter starts on the Scanning row; it marks the row of the screen on show instead.
        drawerMenu!!.adapter.apply { setSelectedPosition((0 until count).indexOfFirst { getItem(it)?.menuId == shownMenuId }) }
    }

    public override fun openFragment(fragment: Fragment) = super.openFragment(fragment)

    /**
     * Opens the brand's scan screen as the only screen on the back stack.
     */
    override fun avOpenScanFragment() {
        clearFragmentStack()
        openFragment(SdkConfigs.appSettings.createScanFragment(branding, scanConfig))
    }

    /**
     * Opens the incident form right above the scan screen, the first back stack entry, so the
     * form's one step back after sending lands on the scan screen.
     */
    override fun avIncidentRequest(avScanResult: AvScanResult) {
        supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(0).id, 0)
        openFragment(IncidentReportFragment(avScanResult))
    }

    override fun avContactUsRequest() = openFragment(ContactUsTemplateFragment_())

    override fun avGuideRequest() = openFragment(TutorialMainTemplateFragment_())
}
