/*
 * Runs AvCampaignFragment inside the real AvBrandMainActivity under Robolectric. ShadowWebView
 * reads what was loaded, and the tests call the web view's clients directly. show opens a campaign
 * for an authentic result with the given URL; open also returns the web view's shadow; shown is
 * the fragment in content_frame. The tests cover the loading spinner, the PDF viewer rewrite, URLs
 * that leave for another app and return to ScanFragment, link handling inside the page, the
 * JavaScript bridges, back navigation, geolocation and camera permission prompts, resuming the
 * app, and the integrator's result web view.
 */
package com.torroren.android.campaign

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.webview.AdvancedWebView
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.integration.views.result.AvResultWebViewFragment
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.views.contact.ContactUsTemplateFragment_
import com.torroren.android.sdk.brand.views.incident.IncidentReportFragment
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.result
import com.torroren.android.ui.scan.ScanFragment
import com.torroren.avcore.dtos.AuthenticationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class CampaignFragmentTest {

    /**
     * setup takes the activity through create, start and resume, and each test gets a fresh
     * activity because JUnit makes a new instance per test.
     */
    private val controller = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The fragment is read anew on each access, so it reflects whatever the last idle put into
     * content_frame.
     */
    private val AvBrandMainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun show(url: String) {
        // Idling lets the fragment transaction and the web view's first load run before the test
        // reads them.
        activity.avOpenCampaignFragment(AvCampaignFragment.newInstance(AvBranding(), result(AuthenticationResult.AUTHENTIC, url)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(url: String): ShadowWebView = show(url).let { shadowOf(webView()) }

    /**
     * The web view is looked up again each time because each open replaces the fragment that holds
     * it.
     */
    private fun webView() = activity.shown!!.requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
    private fun loadingPanel() = activity.shown!!.requireView().findViewById<View>(R.id.loadingPanel)
    /**
     * Robolectric removes the intent it returns, so each call sees only activities started since
     * the previous call.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun pageLoadsInTheWebViewWithTheSpinnerUntilLoaded() {
        val web = open("https://campaigns.vendor.example/c1")
        assertEquals("https://campaigns.vendor.example/c1", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, loadingPanel().visibility)
        // The action bar is hidden while the campaign page is shown.
        assertFalse(activity.supportActionBar!!.isShowing)
        // the page engine reports its progress to the clients the web view holds
        web.webChromeClient.onProgressChanged(webView(), 60)
        // At 60 the spinner stays up; only progress 100 hides it, and it becomes INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, loadingPanel().visibility)
        web.webChromeClient.onProgressChanged(webView(), 100)
        assertEquals(View.INVISIBLE, loadingPanel().visibility)
        // An ordinary https campaign page starts no other activity.
        assertNull(nextStarted())
        assertTrue(activity.shown is AvCampaignFragment)

        open("https://campaigns.vendor.example/leaflet.PDF").let {
            // The upper-case .PDF suffix is still recognised, and the URL is appended to the
            // Google Docs viewer address without encoding.
            assertEquals("https://docs.google.com/gview?embedded=true&url=https://campaigns.vendor.example/leaflet.PDF", it.lastLoadedUrl)
        }
    }

    @Test
    fun appLinksAndSystemBrowserUrlsLeaveForTheirAppAndReturnToTheScanner() {
        // The torroren-sdk:system-browser: prefix is stripped, leaving the address to view;
        // YouTube and Play Store URLs are passed on unchanged.
        val cases = mapOf(
            "torroren-sdk:system-browser:https://www.vendor.example/info" to "https://www.vendor.example/info",
            "https://www.youtube.com/watch?v=abc" to "https://www.youtube.com/watch?v=abc",
            "https://play.google.com/store/apps/details?id=com.vendor" to "https://play.google.com/store/apps/details?id=com.vendor",
        )
        for ((url, opened) in cases) {
            show(url)
            val intent = nextStarted()!!
            // The URL serves as the assertion message, so a failure names the case that broke.
            assertEquals(url, Intent.ACTION_VIEW, intent.action)
            assertEquals(url, opened, intent.dataString)
            // After handing the URL off, the activity shows ScanFragment instead of keeping the
            // campaign.
            assertTrue(url, activity.shown is ScanFragment)
        }
    }

    @Test
    fun linksInThePageStayInsideOrOpenTheirApp() {
        val client = open("https://campaigns.vendor.example/c1").webViewClient
        // False means the web view loads the same-host link itself and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView(), "https://campaigns.vendor.example/next"))
        assertNull(nextStarted())

        // True means the page does not load the Play Store link; a view intent for it is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "https://play.google.com/store/apps/details?id=com.vendor"))
        assertEquals("https://play.google.com/store/apps/details?id=com.vendor", nextStarted()!!.dataString)

        // an app scheme opens its app when one is installed
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("vendorapp://product/1"))
        // Registers an activity for the custom scheme, so this case covers an app that is
        // installed.
        shadowOf(activity.packageManager).addResolveInfoForIntent(app, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.vendor.app"; name = "Main" }
        })
        assertTrue(client.shouldOverrideUrlLoading(webView(), "vendorapp://product/1"))
        assertEquals("vendorapp://product/1", nextStarted()!!.dataString)
        // The return to ScanFragment is posted, so the looper must be drained before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown is ScanFragment)
    }

    @Test
    fun pageBridgesAskTheHostForIncidentReportAndContact() {
        fun shownAfter(bridge: String, method: String): Fragment? {
            // The bridge object is looked up by its JavaScript name and its method is invoked
            // reflectively; setting it accessible allows the call even when the class is not
            // public.
            open("https://campaigns.vendor.example/c1").getJavascriptInterface(bridge).let { o ->
                o.javaClass.getMethod(method).apply { isAccessible = true }.invoke(o)
            }
            shadowOf(Looper.getMainLooper()).idle()
            return activity.shown
        }
        // Two bridges, avIncidentReport.performClick and TorroRenSDK.dismissAndReportIncident,
        // both lead to the incident report, while dismissAndContactUs leads to the contact page.
        assertTrue(shownAfter("avIncidentReport", "performClick") is IncidentReportFragment)
        assertTrue(shownAfter("TorroRenSDK", "dismissAndReportIncident") is IncidentReportFragment)
        assertTrue(shownAfter("TorroRenSDK", "dismissAndContactUs") is ContactUsTemplateFragment_)
    }

    @Test
    fun backWalksThePageHistoryThenReturnsToTheScanner() {
        val web = open("https://campaigns.vendor.example/c1")
        // With history available, back moves the page back once and keeps the campaign open.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.shown is AvCampaignFragment)
        web.setCanGoBack(false)
        // Without history, back leaves the campaign, and the switch to ScanFragment shows up only
        // after idling.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown is ScanFragment)
    }

    @Test
    fun geolocationPromptIsAnsweredOnceThePermissionIsGranted() {
        val web = open("https://campaigns.vendor.example/c1")
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://campaigns.vendor.example",
            GeolocationPermissions.Callback { origin, allow, retain -> answers += Triple(origin, allow, retain) })
        // The prompt is not answered at once; it first asks for fine location.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertTrue(answers.isEmpty())

        // Granting on the shadow application makes later permission checks pass, while
        // onRequestPermissionsResult delivers the answer the activity waits for; the test needs
        // both before the callback gets origin, allow true and retain true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple<String?, Boolean, Boolean>("https://campaigns.vendor.example", true, true)), answers)
    }

    @Test
    fun pageGetsTheCameraOnlyWhenTheUserAllowsIt() {
        val web = open("https://campaigns.vendor.example/c1")
        val answers = mutableListOf<String>()
        fun askThenTap(button: Int) {
            // This request records grant or deny so the test can see what the page got.
            web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://campaigns.vendor.example/c1")
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "granted " + resources.toList() }
                override fun deny() { answers += "denied" }
            })
            val before = answers.toList()
            shadowOf(Looper.getMainLooper()).idle()
            // The snapshot taken before idling proves that showing the dialog alone answers
            // nothing.
            assertEquals("nothing is granted before the user answers", before, answers)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        askThenTap(DialogInterface.BUTTON_NEGATIVE)
        askThenTap(DialogInterface.BUTTON_POSITIVE)
        // The negative tap denies; the positive tap grants exactly the video capture resource the
        // page asked for.
        assertEquals(listOf("denied", "granted [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}]"), answers)
    }

    @Test
    fun comingBackToTheAppKeepsThePageWhereTheUserLeftIt() {
        val web = open("https://campaigns.vendor.example/c1")
        // Loading through the web view directly stands for navigation inside the page, which the
        // fragment does not drive.
        webView().loadUrl("https://campaigns.vendor.example/c1/page2")
        // The full pause, stop, restart and resume cycle leaves page2 as the last load, so the
        // fragment does not reload its start URL on return.
        controller.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://campaigns.vendor.example/c1/page2", web.lastLoadedUrl)
    }

    @Test
    fun integratorsResultWebViewShowsTheResultUrl() {
        // copy replaces only resultUrl, so the campaign URL differs from the one expected below.
        val scanResult = result(AuthenticationResult.AUTHENTIC, "https://campaigns.vendor.example/c1")
            .copy(resultUrl = "https://campaigns.vendor.example/result/1")
        // commitNow puts the fragment in place synchronously, so no looper idle is needed before
        // its view is read.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, AvResultWebViewFragment.newInstance(AvBranding(), scanResult)).commitNow()
        // The result web view loads resultUrl, not the campaign URL passed to result.
        assertEquals("https://campaigns.vendor.example/result/1", shadowOf(webView()).lastLoadedUrl)
    }
}
