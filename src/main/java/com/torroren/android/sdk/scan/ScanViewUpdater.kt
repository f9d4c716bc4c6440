package com.torroren.android.sdk.scan

import android.view.View
import android.widget.ProgressBar
import com.torroren.android.elsewedy.R

/**
 * This runnable is responsible to reset some ui components to handle a new scan
 */
class ScanViewUpdater(@JvmField val scanFragment: ScanFragment) : Runnable {
  override fun run() {
    // Clean up Viewfinder
    scanFragment.viewfinder.clearViews()

    scanFragment.scanBottomInstructionsView?.setConnecting(true)
    scanFragment.scanTopInstructionsView?.showConnecting(true)

    // optional center progress bar
    if (scanFragment.showCenterLoadingBar) {
      // The !! throws if the fragment has no view, such as after its view is destroyed. A missing
      // progress bar is skipped.
      scanFragment.view!!.findViewById<ProgressBar>(R.id.pbLoadingScanCenter)
        ?.visibility = View.VISIBLE
    }
  }
}
