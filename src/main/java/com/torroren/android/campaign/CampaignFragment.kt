/*
 * Shows a scan result's campaign URL inside a web view and sends some URLs to outside apps
 * instead. onCreate reads the branding and scan result from the arguments. onStart then wires the
 * web view's listener, chrome and view clients, toolbar buttons and JavaScript bridges, and loads
 * the campaign through openUrl only if the web view has no URL yet. Page callbacks show or hide
 * the loading panel, while the JavaScript bridges and buttons hand control to the two delegates.
 * The geolocation origin and callback fields carry a pending prompt across the runtime permission
 * request, and customVideoView carries a fullscreen video between show and hide.
 */
package com.torroren.android.campaign

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.core.util.log.Logger
import com.torroren.android.sdk.commons.ui.spinkit.style.DoubleBounce
import com.torroren.android.sdk.commons.ui.webview.AdvancedWebView
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import java.net.URISyntaxException
import java.util.Locale

/**
 * Hosts the campaign page and acts as the web view listener; subclasses may replace the JavaScript
 * bridges and the URL routing.
 */
open class CampaignFragment : Fragment(), AdvancedWebView.Listener {
    /**
     * Set true by the first onPageFinished and never reset here, so later pages rely on
     * onProgressChanged reaching 100 to hide the loading panel.
     */
    protected var redirectUrlOpen = false
    /**
     * Registers two objects, "avIncidentReport" and "TorroRenSDK", that page scripts can call, for
     * example window.TorroRenSDK.dismissAndContactUs(). Only the annotated methods are visible to
     * JavaScript, and WebView calls them on its own thread rather than the main thread.
     */
    protected open fun addJavascriptInterfaces() {
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).addJavascriptInterface(object {
            @JavascriptInterface
            fun performClick() {
                // Forwards the scan result read in onCreate, so the delegate gets the same result
                // this page was opened for.
                campaignDelegate.avIncidentRequest(scanResult)
            }
        }, "avIncidentReport")
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).addJavascriptInterface(object {
            @JavascriptInterface
            fun dismissAndReportIncident() {
                campaignDelegate.avIncidentRequest(scanResult)
            }

            @JavascriptInterface
            fun dismissAndContactUs() {
                campaignDelegate.avContactUsRequest()
            }
        }, "TorroRenSDK")
    }

    /**
     * Passes results on to the web view, which uses them to finish activity requests it started,
     * such as picking a file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requireView().findViewById<AdvancedWebView>(R.id.advancedWebView) != null) {
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
                .onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // required for closing fragment with back button
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (requireView().findViewById<AdvancedWebView>(R.id.advancedWebView) != null) {
                    // Back walks the page history first and leaves for the scan screen only when
                    // there is no earlier page.
                    if (requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).canGoBack()) {
                        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).goBack()
                    } else {
                        fragmentHandlingDelegate.avOpenScanFragment()
                    }
                } else {
                    fragmentHandlingDelegate.avOpenScanFragment()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        // Both arguments must be supplied under BRANDING and SCAN_RESULT; if one is missing or of
        // another type, the non-null cast throws here.
        branding = arguments?.getSerializable(
            BRANDING
        ) as AvBranding
        scanResult = arguments?.getSerializable(
            SCAN_RESULT
        ) as AvScanResult
        // Hardware-accelerate the window and keep the screen on while the campaign is shown
        activity?.apply {
            this.window?.apply {
                addFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
                addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }
        }
    }

    /**
     * The inflated layout must contain every id this class looks up: the web view, loading panel,
     * progress bar, navigation bar, four buttons and the custom view container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.av_fragment_campaign_webview, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Downloads, external page requests and page errors are ignored, so a failed page simply stays
     * as the web view shows it.
     */
    override fun onDownloadRequested(
        url: String,
        suggestedFilename: String,
        mimeType: String,
        contentLength: Long,
        contentDisposition: String,
        userAgent: String
    ) {
    }

    override fun onExternalPageRequest(url: String) {
    }

    override fun onPageError(errorCode: Int, description: String, failingUrl: String) {
    }

    /**
     * Only the first finished page hides the loading panel here.
     */
    override fun onPageFinished(url: String) {
        if (!redirectUrlOpen) {
            redirectUrlOpen = true
            val loadingPanel = requireView().findViewById<RelativeLayout>(R.id.loadingPanel)
            if (loadingPanel != null) loadingPanel.visibility = View.INVISIBLE
        }
    }

    /**
     * Every page start shows the panel again; onProgressChanged later hides it.
     */
    override fun onPageStarted(url: String, favicon: Bitmap?) {
        val loadingPanel = requireView().findViewById<RelativeLayout>(R.id.loadingPanel)
        if (loadingPanel != null) loadingPanel.visibility = View.VISIBLE
    }

    /**
     * Undoes onResume: the action bar comes back and the activity is locked to portrait while
     * other screens are shown.
     */
    override fun onPause() {
        super.onPause()
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        if (actionBar != null) actionBar.show()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * For example, a progress of 40 keeps the panel visible, and only exactly 100 hides it.
     */
    override fun onProgressChanged(newProgress: Int) {
        val loadingPanel = requireView().findViewById<RelativeLayout>(R.id.loadingPanel)
        if (loadingPanel != null) {
            loadingPanel.visibility = if (newProgress == 100) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Completes a geolocation prompt that was put on hold in onGeolocationPermissionsShowPrompt. A
     * grant answers with retain true, so WebView remembers the origin. A denial answers false
     * without retaining. Empty results, which mean the request was cancelled, leave the stored
     * callback unanswered.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSIONS_REQUEST_OPTIONAL ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        geoLocationCallback?.invoke(geoLocationRequestOrigin, true, true)
                    } else {
                        geoLocationCallback?.invoke(geoLocationRequestOrigin, false, false)
                    }
                }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Hides the action bar and lets the campaign rotate to any orientation the user allows.
     */
    override fun onResume() {
        super.onResume()
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Runs on every start, so the clients, button listeners and bridges are installed again each
     * time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).apply {
            setDesktopMode(true, true)
            setListener(this@CampaignFragment, this@CampaignFragment)
        }
        // A new client object is created on each start and stored in its field before it is
        // attached.
        avWebChromeClient = AvWebChromeClient()
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
            .apply { webChromeClient = avWebChromeClient }
        avWebViewClient = AvWebViewClient()
        with(requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)) { webViewClient = avWebViewClient }
        with(requireView().findViewById<RelativeLayout>(R.id.loadingPanel)) { visibility = View.VISIBLE }
        context?.let {
            // The spinner drawable takes the branding's progress colour, which needs a context,
            // hence the context check.
            val progress = DoubleBounce()
            progress.setColor(branding.resultWebViewProgress(it))
            requireView().findViewById<ProgressBar>(R.id.pbWebViewResult).indeterminateDrawable =
                progress
        }
        context?.let {
            requireView().findViewById<View>(R.id.navigationBar).setBackgroundColor(branding.colorPrimary(it))
        }
        requireView().findViewById<AppCompatButton>(R.id.btnRescan).setOnClickListener {
            fragmentHandlingDelegate.avOpenScanFragment()
        }
        // These buttons act only on the web view's own history and page; Rescan leaves through the
        // delegate.
        requireView().findViewById<AppCompatButton>(R.id.btnBackward).setOnClickListener { requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).goBack() }
        requireView().findViewById<AppCompatButton>(R.id.btnForward).setOnClickListener { requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).goForward() }
        requireView().findViewById<AppCompatButton>(R.id.btnReload).setOnClickListener { requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).reload() }
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).apply {
            setDesktopMode(true, true)
            setListener(this@CampaignFragment, this@CampaignFragment)
        }
        // WebView exposes objects added here only to pages loaded afterwards, so the bridges must
        // be added before openUrl below.
        addJavascriptInterfaces()
        // Only a new page view loads the campaign; coming back to the app keeps the page as left.
        if (requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).url == null) openUrl()
    }

    open fun openUrl() {
        var publicCampaignUrl = scanResult.campaignUrl ?: ""
        // These patterns match "youtube" or "youtu.be" anywhere in the string, not only in the
        // host, and the dot matches any character.
        val youTubePrivate = Regex("(.*)youtube(.*)").matches(publicCampaignUrl)
        val youTubePublic = Regex("youtube://(.*)").matches(publicCampaignUrl)
        val youTubePublic2 = Regex("(.*)youtu.be(.*)").matches(publicCampaignUrl)
        if (youTubePrivate || youTubePublic || youTubePublic2) {
            try {
                val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(publicCampaignUrl))
                startActivity(launchIntent)
                fragmentHandlingDelegate.avOpenScanFragment()
            } catch (e: ActivityNotFoundException) {
                Logger.error(e.message)
                e.printStackTrace()
                Logger.debug("No youtube app installed")
                requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(publicCampaignUrl)
            }
        } else if (publicCampaignUrl.lowercase(Locale.ENGLISH).startsWith("torroren-sdk:system-browser:")) {
            val publicUrlWithPrefix = publicCampaignUrl.substring("torroren-sdk:system-browser:".length)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(publicUrlWithPrefix)))
            fragmentHandlingDelegate.avOpenScanFragment()
        } else if (publicCampaignUrl.lowercase(Locale.ENGLISH)
                .startsWith("https://web.zappar.com") ||
            publicCampaignUrl.lowercase(Locale.ENGLISH)
                .startsWith("https://campaign-demo.example") ||
            publicCampaignUrl.lowercase(Locale.ENGLISH)
                .startsWith("https://play.google.com/store/apps") ||
            publicCampaignUrl.lowercase(Locale.ENGLISH)
                .startsWith("https://apps.appinchina.com.cn/")) {
            // Here the URL is the unchanged campaign URL, which equals publicCampaignUrl in this
            // branch.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scanResult.campaignUrl)))
            fragmentHandlingDelegate.avOpenScanFragment()
        } else {
            // PDF files are shown through the Google Docs viewer
            if (publicCampaignUrl.lowercase(Locale.ENGLISH).endsWith(".pdf")
                && (!publicCampaignUrl.lowercase(Locale.ENGLISH).contains(
                    "docs.google.com/gview?embedded=true&url="
                ))
            ) {
                publicCampaignUrl = "https://docs.google.com/gview?embedded=true&url=${publicCampaignUrl}"
                Logger.debug("Campaign Activity override url:" + publicCampaignUrl)
            }
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(publicCampaignUrl)
            return
        }
        // Reached after each branch that launches an outside app, so the web view is also handed
        // the same URL; the PDF branch returns before this line.
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(publicCampaignUrl)
    }

    /**
     * Handles location and media permission prompts and fullscreen video on behalf of the page.
     */
    inner class AvWebChromeClient : WebChromeClient() {
        private var customViewCallback: CustomViewCallback? = null
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Clears any earlier pending prompt, so a stale callback is never answered for a new
            // origin.
            geoLocationRequestOrigin = null
            geoLocationCallback = null
            // Before Android M, permissions are granted at install time, so the prompt is answered
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                ) { // Request permissions and wait for onRequestPermissionResult().
                    geoLocationRequestOrigin = origin
                    geoLocationCallback = callback
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_OPTIONAL)
                    return
                }
            }
            // Allows the origin without retaining the choice, so WebView asks again for later
            // requests.
            callback.invoke(origin, true, false)
        }

        /**
         * Reverses onShowCustomView: the web view and navigation bar come back and the video view
         * is removed. The page is then told the fullscreen view has closed.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            if (customVideoView == null) return


            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<View>(R.id.navigationBar).setVisibility(View.VISIBLE)
            val customViewContainer =
                requireView().findViewById<FrameLayout>(R.id.customViewContainer)
            if (customViewContainer != null) customViewContainer.visibility = View.GONE
            if (customVideoView != null) customVideoView!!.visibility = View.GONE
            if (customViewContainer != null) customViewContainer.removeView(customVideoView)

            // Non-null here because onShowCustomView stores the callback whenever it sets
            // customVideoView.
            customViewCallback!!.onCustomViewHidden()

            customVideoView = null
        }

        /**
         * Approval grants every resource the page requested, all at once.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // The user decides for the page's origin; a dismissed prompt denies.
            AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.av_web_permission_message, request.origin.host))
                .setPositiveButton(R.string.av_location_permission_allow) { _, _ -> request.grant(request.resources) }
                .setNegativeButton(R.string.av_location_permission_deny) { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }

        /**
         * The requested orientation is ignored, and the request is handled like the plain
         * overload.
         */
        override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
            onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one fullscreen view is allowed at a time; a second request is dismissed at once
            // through its own callback.
            if (customVideoView != null) {
                callback.onCustomViewHidden()
                return
            }
            customVideoView = view
            requireView().findViewById<AdvancedWebView>(R.id.advancedWebView)
                .setVisibility(View.GONE)
            requireView().findViewById<View>(R.id.navigationBar).setVisibility(View.GONE)
            val customViewContainer =
                requireView().findViewById<FrameLayout>(R.id.customViewContainer)
            if (customViewContainer != null) {
                customViewContainer.visibility = View.VISIBLE
                customViewContainer.addView(view)
            }
            customViewCallback = callback
        }
    }

    /**
     * Decides which navigations stay in the web view. Returning false lets the web view load the
     * URL, and returning true stops it.
     */
    inner class AvWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Store links open in an outside app, and the fragment then returns to the scan
            // screen.
            if (url.lowercase(Locale.ENGLISH).startsWith("https://play.google.com/store/apps") ||
                url.lowercase(Locale.ENGLISH)
                    .startsWith("https://apps.appinchina.com.cn/")
            ) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                fragmentHandlingDelegate.avOpenScanFragment()
                return true
            }
            if (url.startsWith("http")) { // let the current webview load http(s) urls
                return false
            }

            //http etc urls loads in current webview, while other protocol addresses open requested apps
            val intentUri = Uri.parse(url)
            // return true because we send all other addresses to requested apps
            val pm = activity?.packageManager
            // Any other scheme that an installed app resolves, for example "tel:123", is handed to
            // that app.
            pm?.let {
                val relatedApp = Intent(Intent.ACTION_VIEW).setData(intentUri)
                if (relatedApp.resolveActivity(it) != null) {
                    startActivity(relatedApp)
                    fragmentHandlingDelegate.avOpenScanFragment()
                    return true
                }
            }

            // "intent:" URIs name an intent to launch. Adding BROWSABLE and clearing the component
            // and selector means it resolves only by action, data and category, never by an
            // explicit target written in the URI.
            if (url.startsWith("intent:")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null

                    activity?.packageManager?.let {
                        if (intent.resolveActivity(it) != null) {
                            startActivity(intent)
                            fragmentHandlingDelegate.avOpenScanFragment()
                            return true
                        }
                    }

                    // If the intent carries a fallback address, it is loaded in this same web
                    // view.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl)
                        return true
                    }

                    // Next tries the store page for the intent's package; with no package set, the
                    // text "null" ends up in the id.
                    val intentToGoogleplay =
                        Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()))

                    activity?.packageManager?.let {
                        if (intentToGoogleplay.resolveActivity(it) != null) {
                            startActivity(intentToGoogleplay)
                            fragmentHandlingDelegate.avOpenScanFragment()
                            return true
                        }
                    }
                } catch (e: URISyntaxException) {
                    Logger.exception("URISyntaxException", e)
                }
            }
            // Any URL not handled above is dropped, and the web view stays on the current page.
            return true
        }
    }


    /**
     * Both clients are recreated and reassigned in every onStart.
     */
    private lateinit var avWebViewClient: AvWebViewClient

    private lateinit var avWebChromeClient: AvWebChromeClient

    /**
     * Read from the fragment arguments in onCreate and used for the spinner and navigation bar
     * colours.
     */
    internal lateinit var branding: AvBranding

    internal lateinit var scanResult: AvScanResult

    /**
     * Non-null only while the page's fullscreen view is shown.
     */
    private var customVideoView: View? = null

    /**
     * The pending geolocation origin and callback, kept between the prompt and
     * onRequestPermissionsResult.
     */
    var geoLocationRequestOrigin: String? = null
    var geoLocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Both delegates must be assigned by the host before the fragment starts, takes a Back press
     * or receives a bridge call; otherwise reading them throws.
     */
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate

    internal lateinit var campaignDelegate: IAvCampaignDelegate

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        const val BRANDING = "branding"
        const val SCAN_RESULT = "scanResult"
        /**
         * The request code that onRequestPermissionsResult matches to resume the geolocation
         * prompt.
         */
        protected const val PERMISSIONS_REQUEST_OPTIONAL = 101
    }
}
