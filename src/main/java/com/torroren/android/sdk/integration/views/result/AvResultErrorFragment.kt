package com.torroren.android.sdk.integration.views.result

import android.content.Context
import android.os.Bundle
import com.torroren.android.result.ResultFragment
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding

/**
 * A fragment showing an error result.
 *
 * To create a new instance of this fragment, invoke [.newInstance]
 *
 * @see ResultFragment
 *
 * @see .newInstance
 */
class AvResultErrorFragment : ResultFragment() {
  /**
   * Fragments are re-created by the system through the no-arg constructor, so inputs are passed as
   * arguments rather than constructor parameters.
   */
  companion object {
    /**
     * Create a new instance of [AvResultErrorFragment].
     *
     * @param branding  A [com.torroren.android.sdk.integration.configs.AvBranding] object used for
     * custom application branding.
     * @param scanError An [com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError] object
     * describing the error.
     *
     * @return Returns a new [AvResultErrorFragment]
     */
    fun newInstance(
      branding: AvBranding,
      scanError: IAvFlowDelegate.AvScanError
    ): AvResultErrorFragment {
      // Both values go into the arguments as Serializable, so they survive re-creation from saved
      // state. Reading them back needs these exact keys.
      return Bundle().apply {
        putSerializable("branding", branding)
        putSerializable("scanError", scanError)
      }.let {
        AvResultErrorFragment().apply { arguments = it }
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    try {
      // This runs after super.onAttach so that activity is set. A host missing either interface
      // fails here at attach time, and the message names the host.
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
