package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment

/**
 * Lets the SDK's fragments ask the host activity to show the scanner or a campaign.
 */
interface IAvFragmentHandlingDelegate {

    /**
     * Shows the scan screen, clearing the screens opened after it.
     */
    fun avOpenScanFragment()

    fun avOpenCampaignFragment(campaignFragment: AvCampaignFragment)
}
