package com.torroren.android.sdk.commons.callbacks

/**
 * Called when a finishing step, such as the result animation, is over.
 */
interface FinishCallback {
    fun onFinished()
}
