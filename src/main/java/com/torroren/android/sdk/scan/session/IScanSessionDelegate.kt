package com.torroren.android.sdk.scan.session

import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.avas.dtos.LabelData
import com.torroren.avcore.dtos.AuthenticationResult
import java.net.URL

/**
 * Delegate receiving the events of a scan session.
 */
interface IScanSessionDelegate {

	/**
	 * Called when the scan session is ready to scan.
	 */
	fun scanSessionReadyToScan()

	/**
	 * Called when a label has been detected.
	 *
	 * @param [distance] a distance rating indicating how far away the label currently is
	 */
	fun scanSessionLabelDetected(distance: DistanceRating?)

	/**
	 * Called whenever the exposure should be adjusted.
	 *
	 * @param [exposureTarget] the numeric value / time to be set
	 * @param [unit] the corresponding unit
	 */
	fun scanSessionAdjustExposure(exposureTarget: Double, unit: String)

	/**
	 * Called whenever the torch should be switched.
	 *
	 * @param [targetState] the target state the torch should be set to
	 */
	fun scanSessionTorchSwitch(targetState: Boolean)

	/**
	 * Called when the authentication of a label has started.
	 *
	 * Can be used to indicate UI progress to the end user.
	 *
	 * @param [labelData] the label data as read from the scanned label
	 */
	fun scanSessionAuthenticationStarted(labelData: LabelData)

	/**
	 * Called before the scan session completes with the given authentication result.
	 *
	 * @param [authenticationResult] the authentication result
	 */
	fun scanSessionWillCompleteWithResult(authenticationResult: AuthenticationResult)

	/**
	 * Called when the scan session has completed with a result.
	 *
	 * @param [scanResult] the [AvScanResult] to process further
	 */
	fun scanSessionDidCompleteWithResult(scanResult: AvScanResult)

	/**
	 * Called when the server cannot be reached.
	 */
	fun scanSessionConnectionLostError()

	/**
	 * Called when an unexpected error happens
	 *
	 * @param error the [IAvFlowDelegate.AvScanError] associated with the error
	 * @param errorMessage a human-readable error message
	 * @param errorUrl the AvScanError's associated URL or null
	 */
	fun scanSessionUnexpectedError(error: IAvFlowDelegate.AvScanError, errorMessage: String, errorUrl: URL? = null)
}
