/*
 * Drives the intro icon, the two intro texts and the intro progress bar of a ScanFragmentLegacy
 * through three scan states. init must run first, because every other method reads its lateinit
 * fields. setState stores the state, swaps the texts and scales the icon in. For the two later
 * states it also advances the progress at once, and after that each eighth onFrame call advances
 * it again. updateProgress moves the bar with an animator and picks the icon from one of two
 * branding image series, chosen by the suggested usability id in the settings. All of this lives
 * in one object, so every fragment that uses it shares a single state.
 */
package com.torroren.android.sdk.scan.intro

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.LightingColorFilter
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.configs.AvBranding
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.scan.legacy.ScanFragmentLegacy
import com.torroren.android.util.display.DisplayUtils

/**
 * Animation helper for the intro states of [ScanFragmentLegacy].
 * Animates the intro icon and starts the progress animation once the usability ID is available, as well as when
 * authentication is completed.
 */
internal object IntroAnimator {

    /**
     * Enum for the different states of the intro animation.
     */
    enum class IntroState {
        /** Default state before a label is found. */
        FindingLabel,
        /** Usability-ID successfully opened. Show the 'usability id available' animation. */
        UsabilityIDAvailable,
        /** Authentication succeeded. Show the 'authentication completed' animation. */
        AuthenticationCompleted
    }

    /**
     * These four fields are set only by init; any method that reads one before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scanTemplateFragment: ScanFragmentLegacy
    private lateinit var branding: AvBranding
    private lateinit var labelType: AvScanConfig.AvLabelType
    private lateinit var sdkSettings: AvSdkSettings
    /**
     * Counts onFrame calls and wraps to 0 on every eighth call.
     */
    private var frameCounter: Int = 0
    /**
     * One thirtieth of DisplayUtils.screenWidthUnit, cut to Int.
     */
    private var unitSize: Int = 0
    /**
     * Starts at 0 and is set to 5 only by reset, so before the first reset the
     * UsabilityIDAvailable step goes 0 to 10 instead of jumping to 20.
     */
    private var progress: Int = 0
    /**
     * While this is null, updateProgress returns without changes.
     */
    private var state: IntroState? = null
    /**
     * These are kept in fields so later calls can cancel or end an animation that is still
     * running.
     */
    private var progressAnimator: ObjectAnimator? = null
    private var qrAnimatorSet: AnimatorSet? = null
    private var holoAnimatorSet: AnimatorSet? = null

    fun init(scanTemplateFragment: ScanFragmentLegacy, branding: AvBranding, labelType: AvScanConfig.AvLabelType) {
        this.scanTemplateFragment = scanTemplateFragment
        this.branding = branding
        this.labelType = labelType
        // Example: a width unit of 900 gives a unit of 30, so the icon below becomes 150 by 150.
        this.unitSize = (DisplayUtils.screenWidthUnit(scanTemplateFragment.context)/30.0f).toInt()

        //adjust the dimension of the intro icon
        val params = scanTemplateFragment.ivIntroView.layoutParams as RelativeLayout.LayoutParams
        params.height = unitSize * 5
        params.width = unitSize * 5

        scanTemplateFragment.ivIntroView.layoutParams = params
        // updateProgress reads the suggested usability id from these settings on every step.
        this.sdkSettings = AvSdkSettings(scanTemplateFragment.requireContext())
    }

    fun onFrame(context: Context) {
        frameCounter++
        if (frameCounter >= 8) {
            frameCounter = 0
            updateProgress()
        }
    }

    fun reset() {
        //remove the qr code or holo icon
        scanTemplateFragment.ivIntroView.setImageDrawable(null)
        // 5 is the value updateProgress tests for its first jump to 20.
        progress = 5
        // Cancelling first stops a running animator from moving the bar off the reset value
        // afterwards.
        progressAnimator?.let {
            if (it.isRunning) it.cancel()
        }
        // Set directly, with no animation.
        scanTemplateFragment.pbIntroView1.progress = progress
    }

    /**
     * Algorithm to show a progress indication while loading.
     * When the usability-id is available the progress jumps from 5 to 20 and then grows in steps of 10 up to 80.
     * When authentication is completed it will show 100%.
     * The intro icon is updated according to the progress.
     */
    private fun updateProgress() {

        // Only ids 1 (round series) and 2 (shield series) change the icon; any other id still
        // moves the bar but leaves the icon as it is.
        val usabilityId = sdkSettings.suggestedUsabilityId

        when (state) {
            IntroState.UsabilityIDAvailable -> {
                // Trace from 5: first step gives 20 and image 0, then 30 and 40 give image 1, 50
                // and 60 give image 2, 70 and 80 give image 3.
                if (progress == 5) {
                    progress = 20
                    animateProgress(progress)
                    if (usabilityId == 1L) {
                        setIntroImage(branding.scanProgressRound1to5(scanTemplateFragment.requireContext()).getOrNull(0))
                    } else if (usabilityId == 2L) {
                        setIntroImage(branding.scanProgressShield1to5(scanTemplateFragment.requireContext()).getOrNull(0))
                    }
                } else {
                    // Caps at 80; once there, each later step sets image 3 again without moving
                    // the bar.
                    if (progress < 80) {
                        progress += 10
                        animateProgress(progress)
                    }
                    if (progress <= 40) {
                        if (usabilityId == 1L) {
                            setIntroImage(branding.scanProgressRound1to5(scanTemplateFragment.requireContext()).getOrNull(1))
                        } else if (usabilityId == 2L) {
                            setIntroImage(branding.scanProgressShield1to5(scanTemplateFragment.requireContext()).getOrNull(1))
                        }
                    } else if (progress <= 60) {
                        if (usabilityId == 1L) {
                            setIntroImage(branding.scanProgressRound1to5(scanTemplateFragment.requireContext()).getOrNull(2))
                        } else if (usabilityId == 2L) {
                            setIntroImage(branding.scanProgressShield1to5(scanTemplateFragment.requireContext()).getOrNull(2))
                        }
                    } else if (progress <= 80) {
                        if (usabilityId == 1L) {
                            setIntroImage(branding.scanProgressRound1to5(scanTemplateFragment.requireContext()).getOrNull(3))
                        } else if (usabilityId == 2L) {
                            setIntroImage(branding.scanProgressShield1to5(scanTemplateFragment.requireContext()).getOrNull(3))
                        }
                    }
                }
            }
            IntroState.AuthenticationCompleted -> {
                // Every step in this state sets 100 again and restarts the animator and the image
                // 4 lookup.
                progress = 100
                animateProgress(progress)
                val id = sdkSettings.suggestedUsabilityId
                if (id == 1L) {
                    setIntroImage(branding.scanProgressRound1to5(scanTemplateFragment.requireContext()).getOrNull(4))
                } else if (id == 2L) {
                    setIntroImage(branding.scanProgressShield1to5(scanTemplateFragment.requireContext()).getOrNull(4))
                }
            }
            else -> return
        }
    }

    private fun setIntroImage(drawableRes: Int?) {
        // A null index, for example from getOrNull past the end of a series, leaves the current
        // icon in place.
        drawableRes ?: return
        val drawable = scanTemplateFragment.resources.getDrawable(drawableRes, null)
        // Multiplying by 0 and adding the branding colour turns every pixel's RGB into that colour
        // while keeping alpha, so the image shows as a solid tinted shape.
        val lightingColorFilter = LightingColorFilter(0, branding.scanImageIntro())
        drawable.colorFilter = lightingColorFilter
        scanTemplateFragment.ivIntroView.setImageDrawable(drawable)
    }

    private fun animateProgress(targetProgress: Int) {
        // Cancelling keeps two animators from driving the same progress property at once.
        progressAnimator?.let {
            if (it.isRunning) it.cancel()
        }
        // With one value, ObjectAnimator starts from the bar's current progress and ends at the
        // target.
        progressAnimator = ObjectAnimator.ofInt(scanTemplateFragment.pbIntroView1, "progress", targetProgress)

        // 500 ms with a decelerating curve.
        progressAnimator?.duration = 500
        progressAnimator?.interpolator = DecelerateInterpolator()
        progressAnimator?.start()
    }

    /**
     * Changes the intro state.
     * @param state [IntroState] enum to switch to.
     */
    fun setState(context: Context, state: IntroState?) {
        // Stored before the branches, so the updateProgress calls below already see the new state.
        this.state = state

        when (state) {
            IntroState.UsabilityIDAvailable -> {
                //the usability id was successfully opened
                scanTemplateFragment.tvIntro1.text = scanTemplateFragment.resources.getString(R.string.Intro1_QR_was_read)
                scanTemplateFragment.tvIntro2.text = scanTemplateFragment.resources.getString(R.string.Intro2_QR_was_read)

                // Values 0.1, 1.0, 1.0 grow the icon to full size in the first half of the 300 ms
                // and hold it there for the rest.
                val qrScaleX = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleX", 0.1f, 1.0f, 1.0f)
                val qrScaleY = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleY", 0.1f, 1.0f, 1.0f)
                qrAnimatorSet = AnimatorSet()
                qrAnimatorSet!!.duration = 300

                qrAnimatorSet!!.playTogether(qrScaleX, qrScaleY)
                qrAnimatorSet!!.start()

                // Advances at once instead of waiting for the next eighth frame.
                updateProgress()
            }
            IntroState.AuthenticationCompleted -> {
                //the authentication was successful
                scanTemplateFragment.tvIntro1.text = scanTemplateFragment.resources.getString(R.string.Intro1_Holo_was_read)
                scanTemplateFragment.tvIntro2.text = scanTemplateFragment.resources.getString(R.string.Intro2_Holo_was_read)

                // end() jumps the QR scale-in to its final values, so it does not run on the same
                // view alongside the holo scale-in.
                if (qrAnimatorSet != null && qrAnimatorSet!!.isRunning) {
                    qrAnimatorSet!!.end()
                }
                val holoScaleX = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleX", 0.1f, 1.0f, 1.0f)
                val holoScaleY = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleY", 0.1f, 1.0f, 1.0f)
                holoAnimatorSet = AnimatorSet()
                holoAnimatorSet!!.duration = 300
                holoAnimatorSet!!.playTogether(holoScaleX, holoScaleY)
                holoAnimatorSet!!.start()

                // With AuthenticationCompleted this sets progress 100 and image 4 straight away.
                updateProgress()
            }
            IntroState.FindingLabel -> {
                scanTemplateFragment.tvIntro1.text = scanTemplateFragment.resources.getString(R.string.Intro1_State_1)
                scanTemplateFragment.tvIntro2.text = scanTemplateFragment.resources.getString(R.string.Intro2_State_1)

                // Each label type has its own initial image; D_TAG further splits by the scan
                // config's layout.
                when (labelType) {
                    AvScanConfig.AvLabelType.GENERIC -> {
                        setIntroImage(branding.scanInitGeneric(scanTemplateFragment.requireContext()))
                    }
                    AvScanConfig.AvLabelType.Q_TAG -> {
                        setIntroImage(branding.scanInitQ(scanTemplateFragment.requireContext()))
                    }
                    AvScanConfig.AvLabelType.D_TAG -> {
                        // Vertical layout uses scanInitDV, any other layout uses scanInitDH.
                        if (scanTemplateFragment.scanConfig.labelLayout() == AvScanConfig.AvLabelLayout.VERTICAL) {
                            setIntroImage(branding.scanInitDV(scanTemplateFragment.requireContext()))
                        } else {
                            setIntroImage(branding.scanInitDH(scanTemplateFragment.requireContext()))
                        }
                    }
                }

                val circleScaleX = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleX", 0.1f, 1.0f, 1.0f)
                val circleScaleY = ObjectAnimator.ofFloat(scanTemplateFragment.ivIntroView, "scaleY", 0.1f, 1.0f, 1.0f)
                // This set is local and is not stored, so later states cannot end it as they end
                // the QR set.
                val set = AnimatorSet()
                set.duration = 500
                set.playTogether(circleScaleX, circleScaleY)
                set.start()
                // The view becomes visible while its scale is starting from 0.1, so it appears
                // small and grows.
                scanTemplateFragment.ivIntroView.visibility = View.VISIBLE
            }
            // Null only clears the stored state; texts and icon stay as they were.
            null -> {}
        }
    }
}
