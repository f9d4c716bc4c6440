/*
 * Drives the incident report form on Robolectric: every test puts a counterfeit scan result on the
 * launcher activity, taps its Report button, then works the form through its views and the
 * toolbar. The helpers share the one activity built for each test instance, and reportFrom must
 * run first so that view and field find the form as the shown fragment. tapSend, takePhoto and
 * waitForAnswer drain the main looper, because the form's work reaches the UI there. waitForAnswer
 * polls until the form is replaced, meaning sent, or until a toast appears, meaning refused. The
 * send test then reads the stored report back from the incident server over HTTP.
 */
package com.torroren.android.sdk.brand.views.incident

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.result
import com.torroren.android.ui.scan.ScanFragment
import com.torroren.avas.dtos.IncidentSection
import com.torroren.avcore.dtos.AuthenticationResult
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class IncidentReportFragmentTest {

    /**
     * Built and taken to the resumed state when the test class is instantiated; JUnit creates one
     * instance per test, so each test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The fragment in the content frame, or null when nothing is there; the !! in view turns that
     * null into an exception.
     */
    private val AvBrandMainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Runs every task queued on the paused main looper; the UI changes checked here appear only
     * after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun view(id: Int) = activity.shown!!.requireView().findViewById<View>(id)
    private fun field(id: Int) = view(id) as TextInputEditText
    /**
     * The six optional rows, in the order the section assertions expect the visible ones to be
     * listed.
     */
    private val rows = listOf(R.id.rlName, R.id.rlMail, R.id.rlBuyingLoc, R.id.rlComment, R.id.rlCountry, R.id.rlPicture)

    /** A counterfeit result on screen, then its Report button. */
    private fun reportFrom(sessionId: String = "session-1", sections: List<IncidentSection>? = null) {
        // A counterfeit result is what offers the Report button; null sections leave the form to
        // its default rows, as formShowsTheSectionsTheResultAsksFor checks.
        activity.avScanDidCompleteWithResult(result(AuthenticationResult.COUNTERFEIT, sessionId = sessionId, incidentSections = sections))
        idle()
        view(R.id.reportBtn).performClick()
        idle()
        assertTrue(activity.shown is IncidentReportFragment)
    }

    private fun tapSend() {
        idle()
        // Fires the mail action of the toolbar menu as a tap would; the idle before it lets queued
        // work of the form run first.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_action_mail, 0)
    }

    private fun takePhoto(): Bitmap {
        view(R.id.ibtnCapturePicture).performClick()
        // The camera intent the button started; Robolectric launches nothing, so the test answers
        // the request itself.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // An 8 by 8 red bitmap, returned under the "data" extra where ACTION_IMAGE_CAPTURE places
        // its thumbnail.
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        idle()
        return photo
    }

    /** Runs the main looper until the worker thread's report has been answered. */
    private fun waitForAnswer(): Boolean {
        // Polls for up to 15 seconds in 50 ms steps, because the report is sent from another
        // thread and its answer reaches the UI through the main looper.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
            // The form leaving the content frame means the report was accepted; a toast while it
            // is still shown means it was refused.
            if (activity.shown !is IncidentReportFragment) return true
            if (ShadowToast.getTextOfLatestToast() != null) return false
        }
        throw AssertionError("no answer from the incident server")
    }

    @Test
    fun formShowsTheSectionsTheResultAsksFor() {
        reportFrom(sections = null)
        // With no sections requested, the form shows only name, comment and picture.
        assertEquals(listOf(R.id.rlName, R.id.rlComment, R.id.rlPicture), rows.filter { view(it).visibility == View.VISIBLE })
        // A second reportFrom on the same activity opens a new form, which now shows only the
        // three listed rows.
        reportFrom(sections = listOf(IncidentSection.EMAIL, IncidentSection.WHERE_BUY_PRODUCT, IncidentSection.COUNTRY))
        assertEquals(listOf(R.id.rlMail, R.id.rlBuyingLoc, R.id.rlCountry), rows.filter { view(it).visibility == View.VISIBLE })
    }

    @Test
    fun sendMarksTheFirstMissingMandatoryFieldInOrder() {
        val required = activity.getString(R.string.ContactUsMandatoryField)
        reportFrom(sections = null)
        tapSend()
        // Only the first missing field gets the error, and name is checked before comment.
        assertEquals(required, field(R.id.etName).error)
        field(R.id.etName).setText("Jane Doe")
        tapSend()
        assertNull(field(R.id.etName).error)
        assertEquals(required, field(R.id.etComment).error)
        field(R.id.etComment).setText("Reprinted label")
        tapSend()
        assertNull(field(R.id.etComment).error)
        // With name and comment filled in, the missing picture is marked by a color filter on the
        // camera button, and the form stays open.
        assertNotNull((view(R.id.ibtnCapturePicture) as ImageButton).colorFilter)
        assertTrue(activity.shown is IncidentReportFragment)

        // mail is checked before country, whatever order the result lists them in
        reportFrom(sections = listOf(IncidentSection.COUNTRY, IncidentSection.EMAIL))
        tapSend()
        assertEquals(required, field(R.id.etMail).error)
        assertNull(field(R.id.etCountry).error)
    }

    @Test
    fun reportReachesTheIncidentServerWithItsFieldsAndPicture() {
        // A unique session id, so the lookup on the server finds only this run's report.
        val sessionId = "incident-test-" + UUID.randomUUID()
        reportFrom(sessionId = sessionId)
        field(R.id.etName).setText("Jane Doe")
        field(R.id.etComment).setText("Reprinted label")
        takePhoto()
        // Taking a photo removes the color filter that marked the picture as missing.
        assertNull((view(R.id.ibtnCapturePicture) as ImageButton).colorFilter)
        // leaving the app and coming back keeps the photo for the report
        controller.pause().stop().restart().resume()
        val form = activity.shown as IncidentReportFragment
        tapSend()
        assertTrue("the report was refused", waitForAnswer())
        // Sent, the form goes back to the scan screen, the only screen left.
        assertTrue(activity.shown is ScanFragment)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // Reads back, as JSON, the report the server stored under this session id.
        val stored = JSONObject(URL("https://incident.vendor.example/incident/reports?sessionId=$sessionId").readText())
        assertEquals("Jane Doe", stored.getString("name"))
        assertEquals("Reprinted label", stored.getString("comment"))
        assertEquals("clientkey:API_KEY", stored.getString("key"))
        // The picture travels Base64-encoded; decoding it must give the bytes the form kept. They
        // are read from the form reference taken before sending, because the form is gone
        // afterwards.
        assertArrayEquals(form.pictureByteArray, Base64.decode(stored.getString("picture"), Base64.DEFAULT))
    }

    @Test
    fun refusedReportShowsTheErrorAndStaysOnTheForm() {
        // With an empty session id the server refuses the report.
        reportFrom(sessionId = "")
        field(R.id.etName).setText("Jane Doe")
        field(R.id.etComment).setText("Reprinted label")
        takePhoto()
        tapSend()
        // waitForAnswer returns false only when a toast appeared while the form was still shown.
        assertTrue(!waitForAnswer())
        assertEquals(activity.getString(R.string.ResultUnexpectedError), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown is IncidentReportFragment)
    }
}
