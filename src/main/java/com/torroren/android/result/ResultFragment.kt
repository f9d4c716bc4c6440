/*
 * Shows an error screen after a scan fails. onCreate reads the branding and the scan error from
 * the fragment arguments. onStart then colours and fills the inflated views from them: the error
 * decides which two message strings appear and whether the app-store button is visible, and the
 * rescan button hands control back through the fragment-handling delegate. onResume starts a
 * bounce animation on the result circle and onPause stops it. Both arguments must be present
 * before onCreate runs, because the later lifecycle methods read the lateinit fields it sets.
 */
package com.torroren.android.result

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.ui.BackgroundFactory
import com.torroren.android.sdk.commons.ui.animation.CircleAnimation
import com.torroren.android.sdk.integration.IAvCampaignDelegate
import com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.scan.ScanActivity
import com.torroren.android.util.display.DisplayUtils.getScreenWidth

open class ResultFragment : Fragment() {
    companion object {
        const val SCAN_ERROR = "scanError"
        const val BRANDING = "branding"
    }

    /**
     * Set from the arguments in onCreate; onStart uses it to pick both messages and the visibility
     * of the center button.
     */
    internal lateinit var scanError: AvScanError
    /**
     * Must be assigned before the rescan button is tapped, because the click listener set in
     * onStart calls it.
     */
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate
    internal lateinit var campaignDelegate: IAvCampaignDelegate
    internal lateinit var branding : AvBranding
    /**
     * Held only between onResume and onPause, so the running animator can be cancelled when the
     * fragment leaves the foreground.
     */
    protected var circleAnimation: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        // Both casts throw if the arguments are missing or lack the key, so the creator must put
        // an AvBranding under BRANDING and an AvScanError under SCAN_ERROR.
        branding = arguments?.getSerializable(BRANDING) as AvBranding
        scanError = arguments?.getSerializable(SCAN_ERROR) as AvScanError

        // These flags go on the host activity's window rather than on this fragment's views; with
        // no activity attached, both calls are skipped.
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * One generic layout serves every error kind; onStart hides, shows and fills its views per
     * error.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        return inflater.inflate(R.layout.av_fragment_result_generic, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Cancels the animator only if it is running, then drops the reference so that onResume
        // always builds a new one.
        if (circleAnimation != null && circleAnimation!!.isRunning) {
            circleAnimation!!.cancel()
        }
        circleAnimation = null
    }

    override fun onResume() {
        super.onResume()
        // Starts a fresh bounce on the circle each time the fragment returns to the foreground;
        // the returned animator is kept for onPause to cancel.
        circleAnimation = CircleAnimation.startFragmentBounceAnimationToScreenWidth(
                context, requireView().findViewById<RelativeLayout>(R.id.rlResultCircle)
        )
    }

    override fun onStart() {
        super.onStart()
        // The branding colour and the rounded circle drawable are applied only when the layout
        // contains the background container.
        if (requireView().findViewById<RelativeLayout?>(R.id.rlResultBackground) != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground).setBackgroundColor(branding.background(requireContext()))
            requireView().findViewById<RelativeLayout>(R.id.rlResultCircle).background = BackgroundFactory.getRoundedFragmentDrawable(
                    context,
                    branding,
                    Color.TRANSPARENT,
                    branding.fragmentBackgroundCircleCenter() ,
                    branding.fragmentStrokeWarning(requireContext())
            )
        }

        // A resource from resultBackgroundGeneric, when one is set, replaces the plain background
        // colour set just above.
        branding.resultBackgroundGeneric()?.let {
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground).setBackgroundResource(it)
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivResult)?.let {
            // The image becomes a square of screen width divided by 2.5; for example, a 1080 px
            // wide screen gives 432 px on each side. It is then hidden.
            it.layoutParams.height = (getScreenWidth(context) / 2.5f).toInt()
            it.layoutParams.width = (getScreenWidth(context) / 2.5f).toInt()
            it.requestLayout()
            it.visibility = View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvResultTitle)?.let {
            it.setTextColor(branding.resultTextTitle(requireContext()))
            it.visibility = View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.primaryTxt)?.let {
            it.setTextColor(branding.textViewPrimary(requireContext()))
            it.visibility = View.VISIBLE
            it.text = resources.getText(
                    when (scanError) {
                        AvScanError.POLICY_VIOLATION -> R.string.ResultCrashedUnexpectedError1
                        AvScanError.CAMERA_UNAVAILABLE -> R.string.ResultCrashedUnexpectedError1
                        AvScanError.OUTDATED -> R.string.ResultAppOutOfDate
                        AvScanError.UNKNOWN -> R.string.ResultCrashedUnexpectedError1
                    }
            )
        }

        requireView().findViewById<AppCompatTextView>(R.id.secondaryTxt)?.let {
            it.setTextColor(branding.textViewSecondary(requireContext()))
            it.visibility = View.VISIBLE
            it.text = resources.getText(
                    when (scanError) {
                        AvScanError.POLICY_VIOLATION -> R.string.ResultCrashedUnexpectedError2
                        AvScanError.CAMERA_UNAVAILABLE -> R.string.ResultNoCameraAvailable
                        AvScanError.OUTDATED -> R.string.ResultNewAppVersion
                        AvScanError.UNKNOWN -> R.string.ResultCrashedUnexpectedError2
                    }
            )
        }

        requireView().findViewById<AppCompatButton>(R.id.centerBtn)?.let {
            // Only OUTDATED shows this button, but it is styled and wired for every error.
            it.visibility = if (scanError == AvScanError.OUTDATED) View.VISIBLE else View.GONE

            BackgroundFactory.setButtonPrimaryColor(
                    it,
                    branding.resultButtonCenterBackground(requireContext()),
                    branding.resultButtonCenterText(requireContext())
            )
            it.text = resources.getText(R.string.ResultOpenAppStore)
            // Opens the app-store URL from the host ScanActivity's scan config with an ACTION_VIEW
            // intent; if the URL is null, the tap does nothing.
            requireView().findViewById<AppCompatButton>(R.id.centerBtn).setOnClickListener {
                (activity as ScanActivity).scanConfig.appStoreURL()?.let { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.reportBtn)?.let {
            it.visibility = View.GONE
        }

        requireView().findViewById<AppCompatButton>(R.id.rescanBtn)?.let {
            BackgroundFactory.setButtonPrimaryColor(
                    it,
                    branding.resultButtonBottomBackground(requireContext()),
                    branding.resultButtonBottomText(requireContext())
            )

            it.visibility = View.VISIBLE
            // Rescan asks the fragment-handling delegate to open the scan fragment again.
            it.setOnClickListener {
                fragmentHandlingDelegate.avOpenScanFragment()
            }
        }
    }
}
