package com.torroren.android.result

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.integration.IAvFlowDelegate.AvScanError
import com.torroren.android.sdk.integration.dtos.AvScanResult
import com.torroren.android.sdk.integration.views.campaign.AvCampaignFragment
import com.torroren.android.sdk.integration.views.result.AvResultErrorFragment
import com.torroren.android.sdk.integration.views.result.AvResultFragment
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.views.incident.IncidentReportFragment
import com.torroren.android.sdk.brand.views.tutorial.TutorialMainTemplateFragment_
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.result
import com.torroren.android.ui.scan.ScanFragment
import com.torroren.avcore.dtos.AuthenticationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class ResultScreensTest {

    private val controller = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup()
    private val activity = controller.get()
    private val AvBrandMainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun view(id: Int) = activity.shown!!.requireView().findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shownIds(vararg ids: Int) = ids.filter { view(it).visibility == View.VISIBLE }

    @Test
    fun eachResultShowsItsTextsAndButtons() {
        // result, title, message (null = hidden), visible among image/help/report/scan again
        val cases = listOf(
            Triple(AuthenticationResult.AUTHENTIC, R.string.ResultAuthenticTitle to null, listOf(R.id.ivResult)),
            Triple(AuthenticationResult.COUNTERFEIT, R.string.ResultNonAuthentic to R.string.ResultNonAuthenticMessage,
                listOf(R.id.ivResult, R.id.reportBtn, R.id.rescanBtn)),
            Triple(AuthenticationResult.CONTRADICTING_EVIDENCE, R.string.ResultCouldNotAuthenticate to R.string.ResultCouldNotAuthenticateMessage,
                listOf(R.id.ivResult, R.id.centerBtn, R.id.rescanBtn)),
            Triple(AuthenticationResult.STANDARD_2D_CODE, R.string.ResultStandardQRCode to R.string.ResultStandardQRCodeMessage,
                listOf(R.id.centerBtn, R.id.rescanBtn)),
            Triple(AuthenticationResult.UNSUPPORTED_LABEL, R.string.ResultUnsupportedLabel to R.string.ResultUnsupportedLabelMsg,
                listOf(R.id.centerBtn, R.id.reportBtn, R.id.rescanBtn)),
        )
        for ((authentication, texts, visible) in cases) {
            activity.avScanDidCompleteWithResult(result(authentication))
            idle()
            assertTrue(activity.shown is AvResultFragment)
            assertEquals(authentication.name, activity.getString(texts.first), text(R.id.primaryTxt))
            if (texts.second == null) {
                assertEquals(authentication.name, View.GONE, view(R.id.secondaryTxt).visibility)
            } else {
                assertEquals(authentication.name, activity.getString(texts.second!!), text(R.id.secondaryTxt))
            }
            assertEquals(authentication.name, visible,
                shownIds(R.id.ivResult, R.id.centerBtn, R.id.reportBtn, R.id.rescanBtn))
            assertEquals(activity.getString(R.string.ResultHelp), text(R.id.centerBtn))
        }
    }

    @Test
    fun resultButtonsAskTheLauncherForHelpReportAndScan() {
        fun tap(button: Int): Fragment? {
            activity.avScanDidCompleteWithResult(result(AuthenticationResult.UNSUPPORTED_LABEL))
            idle()
            view(button).performClick()
            idle()
            return activity.shown
        }
        assertTrue(tap(R.id.centerBtn) is TutorialMainTemplateFragment_)
        assertTrue(tap(R.id.reportBtn) is IncidentReportFragment)
        assertTrue(tap(R.id.rescanBtn) is ScanFragment)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun authenticResultWithCampaignHandsOverAfterFourSeconds() {
        val shownAt = SystemClock.uptimeMillis()
        activity.avScanDidCompleteWithResult(result(AuthenticationResult.AUTHENTIC, "https://campaigns.vendor.example/c1"))
        idle()
        // the looper's clock moves while the screen settles, so wait until just before 4 s after it was shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shownAt + 3950 - SystemClock.uptimeMillis()))
        assertTrue(activity.shown is AvResultFragment)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val campaign = activity.shown as AvCampaignFragment
        assertEquals("https://campaigns.vendor.example/c1", (campaign.requireArguments().getSerializable("scanResult") as AvScanResult).campaignUrl)
    }

    @Test
    fun campaignHandOverIsDroppedWhenTheScreenWasLeftOrHasNoUrl() {
        activity.avScanDidCompleteWithResult(result(AuthenticationResult.AUTHENTIC, "https://campaigns.vendor.example/c1"))
        idle()
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.shown is AvResultFragment)

        controller.resume()
        activity.avScanDidCompleteWithResult(result(AuthenticationResult.AUTHENTIC, null))
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.shown is AvResultFragment)
        assertNull(activity.supportFragmentManager.fragments.firstOrNull { it is AvCampaignFragment })
    }

    @Test
    fun eachScanErrorShowsItsTexts() {
        val cases = mapOf(
            AvScanError.UNKNOWN to (R.string.ResultCrashedUnexpectedError1 to R.string.ResultCrashedUnexpectedError2),
            AvScanError.CAMERA_UNAVAILABLE to (R.string.ResultCrashedUnexpectedError1 to R.string.ResultNoCameraAvailable),
            AvScanError.OUTDATED to (R.string.ResultAppOutOfDate to R.string.ResultNewAppVersion),
        )
        for ((error, texts) in cases) {
            activity.avUnrecoverableError(error, null)
            idle()
            assertTrue(activity.shown is AvResultErrorFragment)
            assertEquals(error.name, activity.getString(texts.first), text(R.id.primaryTxt))
            assertEquals(error.name, activity.getString(texts.second), text(R.id.secondaryTxt))
            // only an outdated app offers the app store
            assertEquals(error.name, if (error == AvScanError.OUTDATED) listOf(R.id.centerBtn, R.id.rescanBtn) else listOf(R.id.rescanBtn),
                shownIds(R.id.ivResult, R.id.centerBtn, R.id.reportBtn, R.id.rescanBtn))
            assertEquals(activity.getString(R.string.ResultOpenAppStore), (view(R.id.centerBtn) as Button).text.toString())
        }
        view(R.id.rescanBtn).performClick()
        idle()
        assertTrue(activity.shown is ScanFragment)
    }
}
