package com.torroren.android.sdk.integration.views.result

import android.content.Context
import android.os.Bundle
import com.torroren.android.result.AvResultWebViewBaseFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult

/**
 * Fragment containing the web page showing scan results.
 *
 * To create a new instance of this fragment, invoke [.newInstance]
 *
 * @see AvResultWebViewBaseFragment
 *
 * @see .newInstance
 */
class AvResultWebViewFragment : AvResultWebViewBaseFragment() {

  /**
   * Use newInstance rather than the constructor, because only the arguments bundle survives the
   * fragment being re-created.
   */
  companion object {
    /**
     * Create a new instance of [AvResultWebViewFragment].
     *
     * @param branding   An [com.torroren.android.sdk.integration.configs.AvBranding] object used for
     * custom application branding.
     * @param scanResult An [com.torroren.android.sdk.integration.dtos.AvScanResult] holding result
     * information.
     *
     * @return Returns a new [AvResultWebViewFragment].
     */
    fun newInstance(branding: AvBranding, scanResult: AvScanResult): AvResultWebViewFragment {
      // Branding and result are stored as Serializable arguments under "branding" and
      // "scanResult", so they come back after a configuration change or process restore.
      return Bundle().apply {
        putSerializable("branding", branding)
        putSerializable("scanResult", scanResult)
      }.let {
        AvResultWebViewFragment().apply { arguments = it }
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    try {
      // super.onAttach runs first so activity is set. Each cast is checked separately, so the
      // error message names the specific interface the host lacks.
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
