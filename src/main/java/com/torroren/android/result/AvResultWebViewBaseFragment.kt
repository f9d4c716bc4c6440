package com.torroren.android.result

import com.torroren.android.campaign.CampaignFragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.webview.AdvancedWebView

/**
 * Shows the result page (`scanResult.resultUrl`) in the campaign screen's web view, with its
 * navigation bar, page bridges and way back to the scanner. Arguments as for [CampaignFragment].
 */
open class AvResultWebViewBaseFragment : CampaignFragment() {

    override fun openUrl() {
        requireView().findViewById<AdvancedWebView>(R.id.advancedWebView).loadUrl(scanResult.resultUrl ?: "")
    }
}
