package com.torroren.android.sdk.scan

/**
 * Stage of a scan, as shown by the instruction views.
 */
enum class ScanState {
    FindingLabel,
    AuthenticationStarted,
    AuthenticationFinished
}
