/*
 * Drives AvScanSession through its host-call and server-error entry points and checks which
 * delegate callbacks follow. Each test builds a fresh session from the Robolectric application, an
 * AvScanConfig that overrides only apiKey, and a device map built from one camera info. A Recorder
 * collects the callbacks in order, so each assertion compares the whole sequence at once.
 * coreHostCall's Boolean tells the caller whether the call name was handled.
 */
package com.torroren.android.sdk.scan.session

import org.robolectric.RuntimeEnvironment
import com.torroren.android.sdk.integration.IAvFlowDelegate
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.scan.session.avas.AvasDeviceMapBuilder
import com.torroren.android.sdk.scan.session.avas.Camera1ApiAvasCameraInfo
import com.torroren.avas.dtos.ErrorCode
import com.torroren.avas.dtos.LabelData
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.avcore.dtos.HostCall
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvScanSessionTest {

    /** Records what the session tells its delegate, one line per call. */
    private class Recorder : IScanSessionDelegate {
        /**
         * Entries are kept in arrival order and combine a tag with the arguments, so one equality
         * check covers both which callbacks ran and what values they carried.
         */
        val calls = mutableListOf<String>()
        override fun scanSessionReadyToScan() { calls += "ready" }
        override fun scanSessionLabelDetected(distance: DistanceRating?) { calls += "label $distance" }
        override fun scanSessionAdjustExposure(exposureTarget: Double, unit: String) { calls += "exposure $exposureTarget $unit" }
        override fun scanSessionTorchSwitch(targetState: Boolean) { calls += "torch $targetState" }
        override fun scanSessionAuthenticationStarted(labelData: LabelData) { calls += "started" }
        /**
         * The AuthenticationResult is turned into text here, so the expected "will COUNTERFEIT"
         * depends on how that value prints.
         */
        override fun scanSessionWillCompleteWithResult(authenticationResult: AuthenticationResult) { calls += "will $authenticationResult" }
        override fun scanSessionDidCompleteWithResult(scanResult: AvScanResult) { calls += "did" }
        override fun scanSessionConnectionLostError() { calls += "lost" }
        /**
         * The message is left out of the record, so the assertions depend only on the error value
         * and the parsed URL.
         */
        override fun scanSessionUnexpectedError(error: IAvFlowDelegate.AvScanError, errorMessage: String, errorUrl: URL?) {
            calls += "error $error $errorUrl"
        }
    }

    private fun session(recorder: Recorder): AvScanSession {
        val context = RuntimeEnvironment.getApplication()
        val config = object : AvScanConfig() {
            override fun apiKey() = "clientkey:API_KEY"
        }
        // The same camera info is passed both on its own and as the only entry of the camera list.
        val camera = Camera1ApiAvasCameraInfo(0, 0, true)
        return AvScanSession(context, recorder, config, AvasDeviceMapBuilder(context, config, camera, listOf(camera)))
    }

    @Test
    fun hostCallsReachTheDelegateAndOnlyTheFirstResultCounts() {
        val recorder = Recorder()
        val session = session(recorder)
        // The extra ft_gray_mean field does not appear in the recorded call; only the distance
        // rating reaches the delegate.
        assertTrue(session.coreHostCall(HostCall("label_detected", """{"distance_rating":"TOO_CLOSE","ft_gray_mean":90.0}""")))
        // A body of "null" is still accepted and gives a label callback with a null distance
        // ("label null").
        assertTrue(session.coreHostCall(HostCall("label_detected", "null")))
        assertTrue(session.coreHostCall(HostCall("adjust_exposure", """{"exposure":0.5,"unit":"relative"}""")))
        assertTrue(session.coreHostCall(HostCall("torch_switch", """{"target_state":true}""")))
        // frame_processed returns true but adds no entry to the record.
        assertTrue(session.coreHostCall(HostCall("frame_processed", "{}")))
        assertTrue(session.coreHostCall(HostCall("participant_result", """{"auth_result":"COUNTERFEIT","error_code":"","msg":""}""")))
        // A second participant_result is still accepted, yet the expected list ends at "will
        // COUNTERFEIT", so only the first result is announced.
        assertTrue(session.coreHostCall(HostCall("participant_result", """{"auth_result":"AUTHENTIC","error_code":"","msg":""}""")))
        // An unknown call name returns false and records nothing.
        assertFalse(session.coreHostCall(HostCall("unknown_call", "{}")))
        assertEquals(
            listOf("label TOO_CLOSE", "label null", "exposure 0.5 relative", "torch true", "will COUNTERFEIT"),
            recorder.calls
        )
    }

    @Test
    fun canceledResultIsNotAnnounced() {
        val recorder = Recorder()
        // A CANCELED result, even without error_code and msg fields, leads to no delegate call at
        // all.
        session(recorder).coreHostCall(HostCall("participant_result", """{"auth_result":"CANCELED"}"""))
        assertEquals(emptyList<String>(), recorder.calls)
    }

    @Test
    fun serverErrorsMapByCode() {
        val recorder = Recorder()
        val session = session(recorder)
        // CONNECTION_LOST goes to the dedicated lost callback, not to the unexpected-error path.
        session.avasError(ErrorCode.CONNECTION_LOST, "gone", null)
        session.avasError(ErrorCode.CLIENT_OUTDATED, "old", "https://store.example/app")
        // A url that cannot be parsed is passed on as a null URL, while the error itself still
        // maps to POLICY_VIOLATION.
        session.avasError(ErrorCode.POLICY_VIOLATION, "no", "not a url")
        // AUTHENTICATION_FAILED has no counterpart of its own and is expected to come out as
        // UNKNOWN.
        session.avasError(ErrorCode.AUTHENTICATION_FAILED, "key", null)
        assertEquals(
            listOf("lost", "error OUTDATED https://store.example/app", "error POLICY_VIOLATION null", "error UNKNOWN null"),
            recorder.calls
        )
    }
}
