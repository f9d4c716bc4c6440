package com.torroren.android.sdk.integration.views.campaign

import android.content.Context
import android.os.Bundle
import com.torroren.android.campaign.CampaignFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

/**
 * The integrator should use this fragment for its own flows to show the campaign result after a successful scan.
 * The newInstance method should get called with the relevant parameters.
 * After setting up, the fragment needs to be attached to a relevant acitivity/fragment which has to implement the following interfaces
 *   - IAvCampaignDelegate
 *   - IAvFragmentHandlingDelegate
 */
class AvCampaignFragment : CampaignFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity, not a parent fragment, must implement both interfaces. Each
            // failed cast is rethrown naming the activity and the missing interface, so attaching
            // fails at once.
            fragmentHandlingDelegate = activity as IAvFragmentHandlingDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement IAvFragmentHandlingDelegate")
        }
        try {
            campaignDelegate = activity as IAvCampaignDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement IAvCampaignDelegate")
        }
    }

    companion object {

        /**
         * Creates a new instance of AvCampaignFragment.
         */
        fun newInstance(
            branding: AvBranding,
            scanResult: AvScanResult
        ): AvCampaignFragment {
            val args = Bundle()
            // Both values go into the Bundle as Serializable, so AvBranding and AvScanResult must
            // stay Serializable.
            args.putSerializable("branding", branding)
            args.putSerializable("scanResult", scanResult)
            val result = AvCampaignFragment()
            // Arguments survive when Android recreates the fragment through its no-argument
            // constructor.
            result.arguments = args

            return result
        }
    }
}
