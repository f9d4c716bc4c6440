/*
 * Runs one scan session by wiring an AVAS client and a CoreV7 instance together, with this object
 * acting as delegate for both. Construction builds the client configuration from the scan config
 * and persisted settings, then creates Core and the client. start() launches the client and a
 * stepper thread that calls Core's step whenever postToCore flags new data, and stop() ends that
 * thread before shutting the client down. AVAS callbacks feed TCC, PoIs, participant events and
 * isolation into Core, while Core host calls request frames, report detection, exposure and torch
 * changes, and deliver the participant result. The final AvScanResult is assembled when AVAS
 * reports the session ended, from the stored auth result, label data and session id.
 */
package com.torroren.android.sdk.scan.session

import android.content.Context
import android.location.Location
import android.util.Log
import com.torroren.android.sdk.commons.settings.AvSdkSettings
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.session.avas.AvasDeviceMapBuilder
import com.torroren.avas.AvasClient
import com.torroren.avas.IAvasDelegate
import com.torroren.avas.dtos.AttestationMode
import com.torroren.avas.dtos.AvasState
import com.torroren.avas.dtos.Configuration
import com.torroren.avas.dtos.DebugFlags
import com.torroren.avas.dtos.DynamicConfiguration
import com.torroren.avas.dtos.ErrorCode
import com.torroren.avas.dtos.GeoLocation
import com.torroren.avas.dtos.GeoLocationSource
import com.torroren.avas.dtos.LabelData
import com.torroren.avas.dtos.ParticipantResult
import com.torroren.avas.dtos.UrlUpdate
import com.torroren.avas.dtos.Version
import com.torroren.avcore.CoreV7
import com.torroren.avcore.ICoreDelegate
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.FrameEncoding
import com.torroren.avcore.dtos.HostCall
import com.torroren.avcore.dtos.InitializationData
import com.torroren.avcore.dtos.Viewport
import com.torroren.commons.dtos.PieceOfIntelligence
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Implements a Scan Session. This includes instantiating and running the AVAS client and the Core.
 */
internal class AvScanSession(
    private val context: Context,
    private var scanSessionDelegate: IScanSessionDelegate?,
    private val scanConfig: AvScanConfig,
    private val deviceMapBuilder: AvasDeviceMapBuilder
) : ScanSession, IAvasDelegate, ICoreDelegate {

    /**
     * Set by start(). stop() joins it after asking the loop to end.
     */
    private var stepperThread: Thread? = null
    /**
     * stepRequested and stopRequested are only read or written while stepLock is held.
     * stepCondition is awaited by the stepper and signalled by postToCore and stop.
     */
    private var stepRequested = false
    private var stopRequested = false
    private val stepLock = ReentrantLock()
    private val stepCondition = stepLock.newCondition()
    /**
     * tccReceived gates forwarding of participant results and telemetry to AVAS. resultReceived
     * ends the step loop and lets only the first participant_result count. errorReported is
     * claimed with getAndSet so at most one error or will-complete callback is sent.
     */
    private val tccReceived = AtomicBoolean(false)
    private val resultReceived = AtomicBoolean(false)
    private val errorReported = AtomicBoolean(false)
    /**
     * Number of frames Core still accepts. It is raised by each frame_wanted host call and by the
     * first TCC, and lowered once per frame passed on.
     */
    private val frameWantedCount = AtomicInteger(0)

    private var labelData: LabelData? = null
    private var avasState: AvasState? = null
    /**
     * Starts as ERROR, so a session that ends before any participant_result reports ERROR and is
     * not authentic.
     */
    private var authResult = AuthenticationResult.ERROR
    private var sessionId: String? = null

    /**
     * Only authResult is used, and it is passed to AuthenticationResult.valueOf; optString yields
     * an empty string for a missing key.
     */
    private class AuthResultJson(json: String) : JSONObject(json) {
        val authResult: String = optString("auth_result")
        val errorCode: String = optString("error_code")
        val msg: String = optString("msg")
    }

    /**
     * Only distanceRating is read. An empty distance_rating gives null; otherwise it is the
     * DistanceRating whose toString equals the text.
     */
    private class LabelDetectedJson(json: String) : JSONObject(json) {
        val meanGrayValue: Double = optDouble("ft_gray_mean")
        val isProcessable: Boolean = optBoolean("processable")
        val interpolationFactor: Double = optDouble("interpolation_factor")
        val overexposureRatio: Double = optDouble("overexp")
        val sharpness: Double = optDouble("sharpness")
        val distanceRating: DistanceRating? = optString("distance_rating").let {
            if (it.isNotEmpty()) {
                DistanceRating.values().first { rating -> rating.toString() == it }
            } else {
                null
            }
        }
    }

    /**
     * Both values go straight to the delegate; optDouble gives NaN for a missing key.
     */
    private class ExposureJson(json: String) : JSONObject(json) {
        val exposure: Double = optDouble("exposure")
        val unit: String = optString("unit")
    }

    /**
     * optBoolean gives false when target_state is missing.
     */
    private class TorchJson(json: String) : JSONObject(json) {
        val isTargetState: Boolean = optBoolean("target_state")
    }

    private val settings = AvSdkSettings(context)
    /**
     * Construction fails here when the config has no API key, before Core or the client exist.
     */
    private val apiKey = scanConfig.apiKey() ?: throw RuntimeException(
        """
                    SDK API key not set.
                    Please set the apiKey in the SDK configuration."""
    )
    /**
     * The role "client" is the same one passed to the AVAS Configuration below.
     */
    private val initData = InitializationData(
        "client", InitializationData.PidController(
            0.0,
            0.3, 0.0
        )
    )
    private val core: CoreV7
    private val avasClient: AvasClient

    init {
        // Collect the configuration objects for avasClient
        val debugFlags = DebugFlags(true)

        // A null or empty certificate becomes an empty array, so Configuration always receives a
        // non-null array.
        val sessionCertificate = if (scanConfig.sessionCertificateV11().isNullOrEmpty()) {
            arrayOf<String>()
        } else {
            scanConfig.sessionCertificateV11()
        }

        // Settings cache the endpoint list together with the hashCode of the configured list,
        // using 0 when none is configured. If the configured list changed, for example the stored
        // hash is 0 but endpoints are now configured, the cache is cleared so the next block
        // refills it.
        if (settings.avasEndpointsV11ApiHash != (scanConfig.sessionEndpointsV11()?.hashCode() ?: 0)) {
            settings.avasEndpointsV11 = emptyList<String>().toMutableList()
            settings.avasEndpointsV11ApiHash = scanConfig.sessionEndpointsV11()?.hashCode() ?: 0
        }
        // An empty cache is filled from the configured endpoints, or from the defaults when none
        // are configured.
        if (settings.avasEndpointsV11.isEmpty()) {
            if (!scanConfig.sessionEndpointsV11().isNullOrEmpty()) {
                settings.avasEndpointsV11 = scanConfig.sessionEndpointsV11()!!
            } else {
                settings.avasEndpointsV11 = settings.avasEndpointsV11Defaults
            }
        }
        val avasEndpoints = settings.avasEndpointsV11

        // Comes from an earlier session and is overwritten in avasSessionStarted.
        val recentInstallId = settings.recentInstallId

        val coreVersion = Version(CoreV7.productName(), CoreV7.version(), CoreV7.gitCommit())
        val clientVersion = Version(
            "TorroRenSDK-Android",
            "8.0.8",
            "bda402446b02a92aabf6a60e5225c093dde9bf0e"
        )

        val deviceMaps = deviceMapBuilder.build()
        // AttestationMode is matched by the ordinal of the config's enum, so both enums must list
        // their modes in the same order.
        val configuration = Configuration(
            debugFlags,
            sessionCertificate,
            avasEndpoints.toTypedArray(),
            recentInstallId,
            apiKey,
            "client",
            coreVersion,
            clientVersion,
            deviceMaps.toTypedArray(),
            AttestationMode.fromInteger(scanConfig.attestationMode().ordinal),
            scanConfig.attestationCert()
        )
        // Created after every other field, so any delegate callback sees them initialized.
        core = CoreV7(initData, this)
        avasClient = AvasClient(configuration, this)
    }

    /**
     * Core is finalized on the stepper thread once the loop exits, so the same thread that stepped
     * it tears it down.
     */
    override fun start() {
        avasClient.start()
        stepperThread = thread {
            Thread.currentThread().name = "com.torroren.libavcore.stepper"
            runStepLoop()
            core.finalize()
        }
    }

    override fun stop() {
        // Cleared first, so no delegate callback reaches the host once stopping begins.
        scanSessionDelegate = null
        run joinStepper@{
            stepLock.withLock {
                // A second stop leaves the labelled run and skips the join, but still reaches
                // avasClient.shutdown().
                if (stopRequested) {
                    // already stopped: skip joining the stepper, but still shut down the client
                    return@joinStepper
                }
                stopRequested = true
                stepCondition.signalAll()
            }
            // The join happens outside the lock. Holding it would stop the stepper from relocking
            // after a step, and neither thread could proceed.
            stepperThread?.join()
        }
        avasClient.shutdown()
    }

    /**
     * Entrypoint for the Core stepper. Implements the loop that invokes 'step' when new
     * data is available, or waits for a condition signal that new data is available.
     */
    private fun runStepLoop() {
        // The loop exits on stop or after a participant result. The lock is released around step
        // so postToCore can set stepRequested meanwhile, and await releases it while idle.
        stepLock.lock()
        while (!stopRequested && !resultReceived.get()) {
            if (stepRequested) {
                stepRequested = false
                stepLock.unlock()
                // invoke Core step function outside the lock
                invokeOnCore { it.step() }
                stepLock.lock()
            }
            // Skips waiting when a request arrived during step; otherwise that signal would
            // already be spent and the data would wait for the next post.
            if (!stepRequested && !stopRequested) {
                stepCondition.await()
            }
        }
        stepLock.unlock()
    }

    /**
     * Forwards a callback to the Core and wakes up the stepper thread.
     * Waking up the stepper thread will invoke Core's 'step' function and
     * it will read the latest data that was forwarded by this function.
     */
    private fun postToCore(callback: (core: CoreV7) -> Unit) {
        // The callback runs on the caller's thread before the flag is set, so the step it triggers
        // sees the forwarded data.
        invokeOnCore(callback)
        stepLock.withLock {
            stepRequested = true
            stepCondition.signalAll()
        }
    }

    /**
     * Helper for invoking Core functions with uncaught exception handling.
     */
    private fun invokeOnCore(callback: (core: CoreV7) -> Unit) {
        try {
            callback(core)
        } catch (e: Exception) {
            Log.e("AV-SDK", "${AvScanSession::class.java} : Error in Core: ", e)
            // errorReported is shared with the participant_result path, so only the first failure
            // is reported, and none is reported after a will-complete callback.
            if (!errorReported.getAndSet(true)) {
                scanSessionDelegate?.scanSessionUnexpectedError(
                    IAvFlowDelegate.AvScanError.UNKNOWN,
                    errorMessage = "Core raised an exception."
                )
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///                   AvasClient delegate methods                   /
    //////////////////////////////////////////////////////////////////////

    override fun avasDynamicConfigReceived(config: DynamicConfiguration) {
        // no action required for Android
    }

    /**
     * An unparsable URL becomes null instead of throwing. Connection failures map to the
     * connection-lost callback with no message. Other codes go out as "CODE:error" with kind
     * OUTDATED, POLICY_VIOLATION or UNKNOWN.
     */
    override fun avasError(code: ErrorCode, error: String, urlString: String?) {
        val url = urlString?.run {
            try {
                URL(this)
            } catch (e: MalformedURLException) {
                null
            }
        }
        when (code) {
            ErrorCode.CONNECTION_FAILED, ErrorCode.CONNECTION_LOST ->
                scanSessionDelegate?.scanSessionConnectionLostError()
            ErrorCode.CLIENT_OUTDATED, ErrorCode.CORE_OUTDATED ->
                scanSessionDelegate?.scanSessionUnexpectedError(
                    IAvFlowDelegate.AvScanError.OUTDATED,
                    errorMessage = "$code:$error",
                    errorUrl = url
                )
            ErrorCode.POLICY_VIOLATION ->
                scanSessionDelegate?.scanSessionUnexpectedError(
                    IAvFlowDelegate.AvScanError.POLICY_VIOLATION,
                    errorMessage = "$code:$error",
                    errorUrl = url
                )
            else ->
                scanSessionDelegate?.scanSessionUnexpectedError(
                    IAvFlowDelegate.AvScanError.UNKNOWN,
                    errorMessage = "$code:$error",
                    errorUrl = url
                )
        }
    }

    override fun avasLabelDataReceived(labelData: LabelData) {
        // Kept for building the result in avasSessionEnded.
        this.labelData = labelData
        scanSessionDelegate?.scanSessionAuthenticationStarted(labelData)
    }

    override fun avasParticipantLeftReceived(role: String) {
        postToCore { it.participantLeft(role) }
    }

    override fun avasParticipantResultReceived(pr: ParticipantResult) {
        postToCore { it.participantResult(pr) }
    }

    override fun avasPoiReceived(poi: PieceOfIntelligence) {
        postToCore { it.receivePoI(poi) }
    }

    override fun avasSessionEnded(
        attestationToken: ByteArray,
        urlUpdate: UrlUpdate?
    ) {
        scanSessionDelegate?.apply {
            // The fields are copied into locals before the result is built. For sid, the label's
            // slid is written in base 36 and upper-cased, so 35 gives "Z" and 36 gives "10"; with
            // no label data it is empty.
            val authResult = authResult
            val labelData = labelData
            // AttestationToken is really only an ASCII string
            val token = String(attestationToken, Charsets.US_ASCII)
            val isAuthentic = (authResult == AuthenticationResult.AUTHENTIC)
            val sessionId = sessionId ?: ""
            val sid = labelData?.let {
                return@let it.slid.toString(36).uppercase(Locale.ROOT)
            } ?: ""
            // Set only for AUTHENTIC or COUNTERFEIT, using label data but never urlUpdate. A
            // matching URL starting with "skip" gives SKIP, one starting with "default_" gives
            // STATIC, any other match gives URL, and no match gives STATIC. Every other result is
            // UNDEFINED.
            var action =
                when (authResult == AuthenticationResult.AUTHENTIC || authResult == AuthenticationResult.COUNTERFEIT) {
                    true -> {
                        when {
                            labelData?.resultUrls?.find { it.authenticationResult == authResult }?.url?.startsWith("skip") == true -> IAvFlowDelegate.AvScanResultAction.SKIP
                            labelData?.resultUrls?.find { it.authenticationResult == authResult }?.url?.startsWith("default_") == true -> IAvFlowDelegate.AvScanResultAction.STATIC
                            labelData?.resultUrls?.find { it.authenticationResult == authResult } != null -> IAvFlowDelegate.AvScanResultAction.URL
                            else -> IAvFlowDelegate.AvScanResultAction.STATIC
                        }
                    }
                    false -> IAvFlowDelegate.AvScanResultAction.UNDEFINED
                }
            // Extract the URL from the 'avasSessionEnded' call
            var requestedUrl: String? = urlUpdate?.let { uu ->
                uu.resultUrls.find { it.authenticationResult == authResult }?.url
            }
            // If no URL was included in the call, try to extract it from the LabelData
            if (requestedUrl == null) {
                // The label URL for the same result is used only when the session-end update had
                // none.
                requestedUrl = labelData?.resultUrls?.find { it.authenticationResult == authResult }?.url
            }
            val campaignAction = IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER
            // The campaign URL from the update takes precedence over the label's.
            val campaignUrl: String? = urlUpdate?.campaignUrl ?: labelData?.campaignUrl
            val incidentSections = labelData?.incidentSections?.toList()

            val result = AvScanResult(
                isAuthentic,
                sessionId,
                sid,
                null, null, null,
                authResult, token,
                action, requestedUrl, campaignAction, campaignUrl,
                incidentSections
            )
            scanSessionDidCompleteWithResult(result)
        }
    }

    override fun avasSessionStarted(nodeId: String, sessionId: String, installId: String) {
        // Persisted so that the next session's Configuration carries this install id.
        settings.recentInstallId = installId
        this.sessionId = sessionId
        scanSessionDelegate?.scanSessionReadyToScan()
    }

    override fun avasStateChanged(avasState: AvasState) {
        // Read by onLocationChanged to decide whether geolocations are sent.
        this.avasState = avasState
        if (avasState == AvasState.ISOLATED) {
            // Tell Core that there will be no new data
            postToCore { it.participantIsolated() }
        }
    }

    override fun avasTccReceived(tcc: String) {
        postToCore { it.updateTcc(tcc) }
        // 'tccReceived' is used to control whether Core's results will be forwarded to AVAS
        if (!tccReceived.getAndSet(true)) {
            // Only the first TCC credits one wanted frame, so frames can reach Core before it asks
            // for any. Later TCCs only update Core.
            frameWantedCount.incrementAndGet()
        }
    }

    override fun onLocationChanged(location: Location) {
        // Geolocations are only sent while AVAS is in ready state
        when (location.provider.lowercase(Locale.ROOT)) {
            GeoLocationSource.FUSED.toString().lowercase(Locale.ROOT)
            -> GeoLocationSource.FUSED
            GeoLocationSource.GEOIP.toString().lowercase(Locale.ROOT)
            -> GeoLocationSource.GEOIP
            GeoLocationSource.GPS.toString().lowercase(Locale.ROOT)
            -> GeoLocationSource.GPS
            GeoLocationSource.NETWORK.toString().lowercase(Locale.ROOT)
            -> GeoLocationSource.NETWORK
            else
            -> GeoLocationSource.UNKNOWN
        }.let {
            if (avasState == AvasState.READY) {
                avasClient.sendGeoLocation(
                    GeoLocation(
                        it,
                        location.latitude,
                        location.longitude,
                        0.0
                    )
                )
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///                    CoreClient delegate methods                  /
    //////////////////////////////////////////////////////////////////////

    override fun onFrameEncoded(
        frameEncoding: FrameEncoding,
        imageData: ByteArray,
        offset: Int,
        length: Int,
        viewport: Viewport,
        captureInfo: CaptureInfo
    ) {
        // Frames are dropped while none are wanted, and each forwarded frame uses up one.
        if (frameWantedCount.get() == 0) {
            return
        }
        postToCore {
            // Null properties are left out of the capture info JSON handed to Core with the frame.
            val captureInfoJson = jacksonObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .writeValueAsString(captureInfo)
            it.postFrame(
                frameEncoding,
                imageData,
                offset,
                length,
                viewport,
                captureInfoJson
            )
        }

        frameWantedCount.decrementAndGet()
    }

    override fun coreHostCall(hostCall: HostCall): Boolean {
        // Returns true for each handled name and false for any other.
        when (hostCall.name) {
            "adjust_exposure" -> {
                val json = ExposureJson(hostCall.argumentsJson)
                scanSessionDelegate?.scanSessionAdjustExposure(json.exposure, json.unit)
                return true
            }
            "label_detected" -> {
                val arg = hostCall.argumentsJson
                // A literal "null" argument means no label, so the delegate receives a null
                // distance rating.
                val json: String? = if (arg != "null") {
                    arg
                } else {
                    null
                }

                scanSessionDelegate?.scanSessionLabelDetected(
                    json?.run { LabelDetectedJson(json).distanceRating })
                return true
            }

            "frame_processed" -> {
                // Acknowledged with no further action.
                return true
            }

            "frame_wanted" -> {
                frameWantedCount.incrementAndGet()
                return true
            }

            "participant_result" -> {
                // Only the first result counts, and setting resultReceived also ends the step
                // loop. It is sent to AVAS only after a TCC. CANCELED results skip will-complete,
                // and claiming errorReported here blocks any later Core error callback.
                if (!resultReceived.getAndSet(true)) {
                    if (tccReceived.get()) {
                        avasClient.sendParticipantResult(hostCall.argumentsJson)
                    }
                    authResult = AuthenticationResult.valueOf(
                        AuthResultJson(hostCall.argumentsJson).authResult
                    )
                    if (authResult != AuthenticationResult.CANCELED &&
                        !errorReported.getAndSet(true)
                    ) {
                        scanSessionDelegate?.scanSessionWillCompleteWithResult(authResult)
                    }
                }
                return true
            }

            "telemetry" -> {
                // Telemetry produced before a TCC arrives is dropped.
                if (tccReceived.get()) {
                    avasClient.sendTelemetry(hostCall.argumentsJson)
                }
                return true
            }

            "torch_switch" -> {
                val json = TorchJson(hostCall.argumentsJson)
                scanSessionDelegate?.scanSessionTorchSwitch(json.isTargetState)
                return true
            }
        }
        return false
    }

    override fun corePoiPublished(poi: PieceOfIntelligence) {
        // PoIs published by Core go to AVAS directly, without a Core step.
        avasClient.sendPoI(poi)
    }
}
