package com.torroren.android.sdk.integration.views.result

import android.content.Context
import android.os.Bundle
import com.torroren.android.result.ScanResultFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

/**
 * Fragment containing the scan result.
 *
 * To create a new instance of this fragment, invoke [.newInstance]
 *
 * @see ScanResultFragment
 *
 * @see .newInstance
 */
class AvResultFragment : ScanResultFragment() {

  /**
   * Fragments are re-created through the no-arg constructor, so branding and result travel in the
   * arguments bundle.
   */
  companion object {
    /**
     * Create a new instance of [AvResultFragment].
     *
     * @param branding   A [com.torroren.android.sdk.integration.configs.AvBranding] object used for
     * custom application branding.
     * @param scanResult An [com.torroren.android.sdk.integration.dtos.AvScanResult] holding result
     * information.
     *
     * @return Returns a new [AvResultFragment].
     */
    fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultFragment {
      // The arguments are saved and restored with the fragment. The strings "branding" and
      // "scanResult" are the keys they must be read back under.
      return Bundle().apply {
        putSerializable("branding", branding)
        putSerializable("scanResult", scanResult)
      }.let {
        AvResultFragment().apply { arguments = it }
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    try {
      // A host that does not implement both delegate interfaces is rejected as soon as it
      // attaches. The rethrown exception names the offending activity.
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
}
