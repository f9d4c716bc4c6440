package com.torroren.android.sdk.scan.device

/**
 * The focus mode a device profile asks for.
 */
class FocusModeProvider(private val focusMode: FocusMode) {

    fun getFocusMode(): FocusMode? = focusMode

    /**
     * Continuous focus refreshes itself; the other modes need autofocus triggers.
     */
    fun autofocusMode(): AutofocusMode? = when (focusMode) {
        FocusMode.CONTINUOUS -> AutofocusMode.PASSIVE_ONLY
        FocusMode.NORMAL, FocusMode.MACRO -> AutofocusMode.ENABLED_AUTO
    }
}
