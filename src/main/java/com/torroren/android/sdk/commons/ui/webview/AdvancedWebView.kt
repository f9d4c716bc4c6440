/*
 * Configures a JavaScript-enabled WebView and installs its own WebViewClient and WebChromeClient
 * at construction. The public setters only record the caller's clients, so every event passes
 * through the internal ones. Page start, finish, main-frame errors, progress and downloads go to
 * the Listener first and then to the recorded client. File inputs are served by starting a chooser
 * from the fragment given to setListener, and the result is delivered in onActivityResult.
 */
package com.torroren.android.sdk.commons.ui.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * A WebView with JavaScript on that reports page events to one [Listener], picks files for
 * `<input type="file">` through its fragment, and keeps forwarding to the clients set with
 * [setWebViewClient] / [setWebChromeClient].
 */
@SuppressLint("SetJavaScriptEnabled")
class AdvancedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    interface Listener {
        fun onPageStarted(url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onPageError(errorCode: Int, description: String, failingUrl: String)
        fun onDownloadRequested(
            url: String,
            suggestedFilename: String,
            mimeType: String,
            contentLength: Long,
            contentDisposition: String,
            userAgent: String
        )
        fun onExternalPageRequest(url: String)
        fun onProgressChanged(newProgress: Int)
    }

    private var fragment: Fragment? = null
    private var listener: Listener? = null
    private var customWebViewClient: WebViewClient? = null
    private var customWebChromeClient: WebChromeClient? = null
    /**
     * The page's pending file-chooser answer; at most one is held, and it is answered with null
     * when cancelled or replaced.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The user agent as it was before the first setDesktopMode call.
     */
    private var mobileUserAgent: String? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        // super is called here because the overrides below only store the clients.
        super.setWebViewClient(InternalWebViewClient())
        super.setWebChromeClient(InternalWebChromeClient())
        // Null mime type, disposition and user agent are passed on as empty strings; the file name
        // is guessed from the URL, disposition and mime type.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(
                url,
                URLUtil.guessFileName(url, contentDisposition, mimeType),
                mimeType ?: "",
                contentLength,
                contentDisposition ?: "",
                userAgent ?: ""
            )
        }
    }

    /**
     * [desktopUserAgent]: present the browser as a desktop one; [wideViewport]: lay the page out on a
     * wide viewport, zoomed out to fit, and let the user zoom.
     */
    fun setDesktopMode(desktopUserAgent: Boolean, wideViewport: Boolean) {
        // Saved once, so switching desktop mode off restores the original string, and repeated
        // calls rewrite the original rather than an already changed one.
        if (mobileUserAgent == null) {
            mobileUserAgent = settings.userAgentString
        }
        settings.userAgentString = if (desktopUserAgent) {
            // Changes the Mobile and Android tokens of the saved agent, so the resulting string no
            // longer contains them.
            mobileUserAgent?.replace("Mobile", "eliboM")?.replace("Android", "diordnA")
        } else {
            mobileUserAgent
        }
        settings.useWideViewPort = wideViewport
        settings.loadWithOverviewMode = wideViewport
        settings.setSupportZoom(wideViewport)
        settings.builtInZoomControls = wideViewport
        // The on-screen zoom buttons stay hidden even when zoom is enabled, so zooming is by
        // gesture only.
        settings.displayZoomControls = false
    }

    /** The fragment starts the file chooser; the listener hears about page events. */
    fun setListener(fragment: Fragment, listener: Listener) {
        this.fragment = fragment
        this.listener = listener
    }

    /** To be called from the fragment's onActivityResult: hands a picked file to the page. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val callback = fileUploadCallback ?: return
        // Cleared before delivery, so a repeated result for the same request finds nothing and
        // returns.
        fileUploadCallback = null
        // A cancelled pick answers null; on success parseResult turns the returned intent into the
        // chosen URIs.
        callback.onReceiveValue(
            if (resultCode == Activity.RESULT_OK) WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            else null
        )
    }

    /**
     * Stored instead of installed, which keeps InternalWebViewClient in place; the stored client
     * receives the events it forwards.
     */
    override fun setWebViewClient(client: WebViewClient) {
        customWebViewClient = client
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        customWebChromeClient = client
    }

    private inner class InternalWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            listener?.onPageStarted(url, favicon)
            customWebViewClient?.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            listener?.onPageFinished(url)
            customWebViewClient?.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only failures of the main document reach the listener; errors of images, scripts and
            // other subresources go only to the custom client.
            if (request.isForMainFrame) {
                listener?.onPageError(error.errorCode, error.description.toString(), request.url.toString())
            }
            customWebViewClient?.onReceivedError(view, request, error)
        }

        /**
         * Without a custom client this returns false, so the WebView loads the URL itself.
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            customWebViewClient?.shouldOverrideUrlLoading(view, url) ?: false

        /**
         * The request overload funnels into the String one, so a custom client is consulted only
         * through its String overload.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            shouldOverrideUrlLoading(view, request.url.toString())
    }

    private inner class InternalWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            listener?.onProgressChanged(newProgress)
            customWebChromeClient?.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            customWebChromeClient?.onReceivedTitle(view, title)
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // With no custom client the origin is denied and the answer is not retained.
            customWebChromeClient?.onGeolocationPermissionsShowPrompt(origin, callback)
                ?: callback.invoke(origin, false, false)
        }

        override fun onGeolocationPermissionsHidePrompt() {
            customWebChromeClient?.onGeolocationPermissionsHidePrompt()
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Without a custom client, camera, microphone and other page permission requests are
            // denied.
            customWebChromeClient?.onPermissionRequest(request) ?: request.deny()
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Without a custom client, full-screen views are refused by reporting the view as
            // hidden at once.
            customWebChromeClient?.onShowCustomView(view, callback) ?: callback.onCustomViewHidden()
        }

        override fun onHideCustomView() {
            customWebChromeClient?.onHideCustomView()
        }

        /**
         * Returning false declines the new window unless a custom client creates it.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean =
            customWebChromeClient?.onCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: false

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Without a fragment, returning false tells the WebView that no chooser was shown.
            val host = fragment ?: return false
            // A chooser still pending is answered with null before it is replaced.
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = filePathCallback
            @Suppress("DEPRECATION")
            host.startActivityForResult(
                Intent.createChooser(fileChooserParams.createIntent(), null),
                REQUEST_CODE_FILE_PICKER
            )
            return true
        }
    }

    companion object {
        /**
         * Identifies the picker result in onActivityResult; it fits in 16 bits, the range that
         * fragment request codes are limited to.
         */
        const val REQUEST_CODE_FILE_PICKER = 51426
    }
}
