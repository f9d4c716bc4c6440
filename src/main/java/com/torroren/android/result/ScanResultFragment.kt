/*
 * Shows the outcome of a scan: onCreate reads a branding config and a scan result from the
 * fragment arguments and derives a ScanResultState from the result's authentication outcome.
 * onStart then colours, sizes and fills the generic result layout from these two objects, and
 * onResume starts a bounce animation on the result circle. For an authentic result with a campaign
 * URL, onResume also opens a campaign fragment after a delay, and onPause cancels that call
 * through a shared flag. onCreate must run before the other callbacks because they read the
 * lateinit fields it sets, and both delegates must be assigned from outside before onResume or a
 * button press uses them.
 */
package com.torroren.android.result

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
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
import com.torroren.android.sdk.integration.IAvFragmentHandlingDelegate
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.scan.result.ScanResultState
import com.torroren.android.util.display.DisplayUtils
import com.torroren.avcore.dtos.AuthenticationResult
import java.util.concurrent.atomic.AtomicBoolean

open class ScanResultFragment : Fragment() {
    /**
     * Set in onPause and cleared in onResume; the delayed campaign callback reads it so a fragment
     * paused during the 4000 ms wait does not open the campaign.
     */
    private val onPauseCalled: AtomicBoolean = AtomicBoolean(false)

    internal lateinit var branding: AvBranding
    internal lateinit var campaignDelegate: IAvCampaignDelegate
    internal lateinit var fragmentHandlingDelegate: IAvFragmentHandlingDelegate

    internal lateinit var scanResult: AvScanResult
    private lateinit var scanFlowResult: ScanResultState
    /**
     * Keeps the animator started in onResume so onPause can stop it; it is null while the fragment
     * is paused.
     */
    protected var circleAnimation: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
        // Both casts target non-null types, so a missing BRANDING or SCAN_RESULT argument makes
        // onCreate throw rather than leave the field unset.
        branding = arguments?.getSerializable(BRANDING) as AvBranding
        scanResult = arguments?.getSerializable(SCAN_RESULT) as AvScanResult
        // Derived only from the authentication result; it supplies the text resources, the help
        // text, the state and the show flags that onStart applies to the views.
        scanFlowResult = ScanResultState(scanResult.authenticationResult)

        activity?.window?.run {
            addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            // The flags are added to the host activity's window, so they act on the whole screen
            // and not only on this fragment's view.
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain rlResultCircle, which onResume looks up without a null check.
        return inflater.inflate(R.layout.av_fragment_result_generic, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        onPauseCalled.set(true)
        circleAnimation?.let {
            if (it.isRunning) {
                // Cancelling before the reference is dropped stops the bounce; otherwise it would
                // keep running with nothing left to stop it.
                it.cancel()
            }
        }
        circleAnimation = null
    }

    override fun onResume() {
        super.onResume()
        onPauseCalled.set(false)

        // requireView is valid here because onResume always follows onCreateView, so the circle
        // view exists.
        circleAnimation = CircleAnimation.startFragmentBounceAnimationToScreenWidth(
            context,
            requireView().findViewById(R.id.rlResultCircle)
        )

        // Only an AUTHENTIC outcome schedules the campaign; every other outcome stays on this
        // screen until the user acts.
        if (scanFlowResult.authenticationResult == AuthenticationResult.AUTHENTIC) {
            // Opens the campaign after a delay unless the fragment was paused in the meantime
            Handler().postDelayed({
                if (onPauseCalled.get()) {
                    return@postDelayed
                }

                // With no campaign URL the delayed call does nothing, so the result screen
                // remains.
                if (scanResult.campaignUrl != null) {
                    fragmentHandlingDelegate.avOpenCampaignFragment(
                        AvCampaignFragment.newInstance(
                            branding,
                            scanResult
                        )
                    )
                }
            }, 4000)
        }
    }

    override fun onStart() {
        super.onStart()

        // Paints the background with the branding colour and gives the circle a rounded drawable
        // built from branding values, but only when the layout has the background view.
        if (requireView().findViewById<RelativeLayout>(R.id.rlResultBackground) != null) {
            val bg = requireView().findViewById<RelativeLayout>(R.id.rlResultBackground)
            bg.setBackgroundColor(branding.background(requireContext()))

            val circle = requireView().findViewById<RelativeLayout>(R.id.rlResultCircle)
            circle.background = BackgroundFactory.getRoundedFragmentDrawable(
                context,
                branding,
                Color.TRANSPARENT,
                branding.fragmentBackgroundCircleCenter(),
                branding.fragmentStrokeWarning(requireContext())
            )

        }

        // A branding background resource, when present, replaces the colour set above because this
        // step runs later.
        branding.resultBackgroundGeneric()?.let {
            requireView().findViewById<RelativeLayout>(R.id.rlResultBackground)
                .setBackgroundResource(it)
        }

        requireView().findViewById<AppCompatImageView?>(R.id.ivResult)?.also {
            // The image is square with a side of screen width divided by 2.5, so a 1080 px wide
            // screen gives 432 px.
            it.layoutParams.height = (DisplayUtils.getScreenWidth(context) / 2.5f).toInt()
            it.layoutParams.width = (DisplayUtils.getScreenWidth(context) / 2.5f).toInt()
            it.requestLayout()

            when (scanFlowResult.authenticationResult) {
                AuthenticationResult.AUTHENTIC -> {
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(
                        resources.getDrawable(
                            branding.scanResultAuthentic(
                                requireContext()
                            ), null
                        )
                    )
                }
                AuthenticationResult.COUNTERFEIT -> {
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(
                        resources.getDrawable(
                            branding.scanResultBad(
                                requireContext()
                            ), null
                        )
                    )
                }
                // Both outcomes share the timeout image; any outcome not listed hides the image
                // entirely.
                AuthenticationResult.CONTRADICTING_EVIDENCE, AuthenticationResult.TIME_OUT -> {
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(
                        resources.getDrawable(
                            branding.scanResultTimeout(
                                requireContext()
                            ), null
                        )
                    )
                }
                else -> {
                    it.visibility = View.GONE
                }
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvResultTitle)?.also {
            it.setTextColor(branding.resultTextTitle(requireContext()))
            // The title is coloured but always hidden.
            it.visibility = View.GONE
        }

        requireView().findViewById<AppCompatTextView>(R.id.primaryTxt)?.also {
            it.setTextColor(branding.textViewPrimary(requireContext()))
            // The primary text appears only when the state supplies a title resource, and then
            // shows that text.
            it.visibility = if (scanFlowResult.titleRes == null) View.GONE else View.VISIBLE
            scanFlowResult.titleRes?.let { title -> it.text = resources.getText(title) }
        }

        requireView().findViewById<AppCompatTextView>(R.id.secondaryTxt)?.also {
            it.setTextColor(branding.textViewSecondary(requireContext()))
            it.visibility = if (scanFlowResult.messageRes == null) View.GONE else View.VISIBLE
            scanFlowResult.messageRes?.let { message -> it.text = resources.getText(message) }
        }

        requireView().findViewById<AppCompatButton>(R.id.centerBtn)?.also {
            it.visibility = if (scanFlowResult.showDetails) View.VISIBLE else View.GONE
            BackgroundFactory.setButtonPrimaryColor(
                it,
                branding.resultButtonCenterBackground(requireContext()),
                branding.resultButtonCenterText(requireContext())
            )
            // The help text is set even when showDetails hides the button.
            it.text = resources.getText(scanFlowResult.helpRes)

            // A click listener is attached only in the HELP state, so in other states a tap on
            // this button triggers nothing set here.
            if (scanFlowResult.state == ScanResultState.ResultHint.HELP) {
                requireView().findViewById<AppCompatButton>(R.id.centerBtn)
                    .setOnClickListener {
                        campaignDelegate.avGuideRequest()
                    }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.reportBtn)?.also {
            BackgroundFactory.setButtonPrimaryColor(
                it,
                branding.resultButtonBottomBackground(requireContext()),
                branding.resultButtonBottomText(requireContext())
            )
            it.visibility = if (scanFlowResult.showWarning) View.VISIBLE else View.GONE

            it.setOnClickListener {
                // The report request passes the whole scan result, not only its outcome.
                campaignDelegate.avIncidentRequest(scanResult)
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.rescanBtn)?.let {
            BackgroundFactory.setButtonPrimaryColor(
                it,
                branding.resultButtonBottomBackground(requireContext()),
                branding.resultButtonBottomText(requireContext())
            )
            it.visibility = if (scanFlowResult.showRetry) View.VISIBLE else View.GONE
            it.setOnClickListener {
                // Rescanning hands navigation to the delegate instead of changing fragments here.
                fragmentHandlingDelegate.avOpenScanFragment()
            }
        }

    }

    companion object {
        /**
         * Argument keys that onCreate reads; a caller must store Serializable values of the
         * matching types under them.
         */
        const val SCAN_RESULT: String = "scanResult"
        const val BRANDING: String = "branding"
    }
}
