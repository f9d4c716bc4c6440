/*
 * Adapts a Kotlin callback to Animator.AnimatorListener. A cancelled animation still runs onEnd,
 * because Animator calls onAnimationEnd after onAnimationCancel.
 */
package com.torroren.android.sdk.scan.v

import android.animation.Animator

/**
 * Forwards only onAnimationEnd; the other listener events are ignored.
 */
class AnimationEndListener(private val onEnd: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
