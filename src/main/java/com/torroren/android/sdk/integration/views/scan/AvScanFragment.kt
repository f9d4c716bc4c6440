package com.torroren.android.sdk.integration.views.scan

import android.content.Context
import android.os.Bundle
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.ScanFragment

/**
 * Fragment containing the scan screen.
 *
 * To create a new instance of this fragment, invoke [.newInstance]
 *
 * @see ScanFragment
 *
 * @see .newInstance
 */
class AvScanFragment : ScanFragment() {

  /**
   * Fragments are re-created through the no-arg constructor, so branding and scan config travel
   * in the arguments bundle.
   */
  companion object {
    /**
     * Create a new instance of [AvScanFragment].
     *
     * @param branding   A [com.torroren.android.sdk.integration.configs.AvBranding] object used for
     * custom application branding.
     * @param scanConfig An [com.torroren.android.sdk.integration.configs.AvScanConfig] holding the
     * scan settings.
     *
     * @return Returns a new [AvScanFragment].
     */
    fun newInstance(branding: AvBranding, scanConfig: AvScanConfig): AvScanFragment {
      return Bundle().apply {
        putSerializable("branding", branding)
        putSerializable("scanConfig", scanConfig)
      }.let {
        AvScanFragment().apply { arguments = it }
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    try {
      flowDelegate = activity as IAvFlowDelegate
    } catch (e: ClassCastException) {
      throw ClassCastException("$activity must implement IAvFlowDelegate")
    }
  }
}
