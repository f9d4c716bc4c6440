/*
 * AndroidAnnotations fills pageIndex from the arguments and the three view fields from the layout,
 * then calls init. init styles the top bar and loads the page's HTML from the app assets.
 */
package com.torroren.android.sdk.brand.views.troubleshooting

import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.views.styleTopBar
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.FragmentArg
import org.androidannotations.annotations.ViewById

/**
 * Shows one troubleshooting page. The page index (0-4, the row tapped in TroubleshootingFragment)
 * picks the asset troubleshooting/page_<index + 1>.html. Create TroubleshootingWebTemplateFragment_.
 */
@EFragment(R.layout.fragment_troubleshooting_web)
open class TroubleshootingWebTemplateFragment : Fragment() {

    @FragmentArg("TROUBLESHOOTING_PAGE_WEB_INFO")
    @JvmField
    protected var pageIndex: Int = 0

    @ViewById
    @JvmField
    protected var rlTopBar: RelativeLayout? = null

    @ViewById
    @JvmField
    protected var tvTopBarTitle: AppCompatTextView? = null

    @ViewById
    @JvmField
    protected var wvTroubleshooting: WebView? = null

    /**
     * Runs only after the views are bound, so the !! dereferences hold as long as the layout has
     * these ids.
     */
    @AfterViews
    protected fun init() {
        styleTopBar(requireContext(), rlTopBar!!, tvTopBarTitle!!)
        // For example, a pageIndex of 2 loads page_3.html.
        wvTroubleshooting!!.loadUrl("file:///android_asset/troubleshooting/page_${pageIndex + 1}.html")
    }
}
