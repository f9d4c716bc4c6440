/*
 * Checks DialogHelper.show under Robolectric. While one dialog is open, a second call shows
 * nothing. The shown dialog has the given title, the message without its leading spaces, no cancel
 * option and an OK button. Clicking OK reaches the listener and closes the dialog, after which a
 * new call shows a dialog again.
 */
package com.torroren.android.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DialogHelperTest {

    @Test
    fun showsOneNonCancelableDialogAtATime() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = DialogHelper()
        val clicks = ArrayList<Any?>()

        // The leading spaces in the message are expected to be gone in the shown dialog.
        helper.show("Camera", "  Camera access was denied.", activity) { _, which -> clicks.add(which) }
        helper.show("Second", "Not shown while the first is open", activity) { _, which -> clicks.add(which) }

        // Two calls were made, but only one dialog is shown.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val shadow = shadowOf(dialog)
        assertEquals("Camera", shadow.title.toString())
        assertEquals("Camera access was denied.", shadow.message.toString())
        assertFalse(shadow.isCancelable)
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the work posted by the click, the listener call and the dismissal, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The listener receives the which value of the positive button.
        assertEquals(listOf<Any?>(DialogInterface.BUTTON_POSITIVE), clicks)
        assertFalse(dialog.isShowing)

        // Once closed, the next call shows a new dialog.
        helper.show("Second", "Shown now", activity) { _, _ -> }
        // getShownDialogs also counts the first, now closed, dialog, so a count of 2 means exactly
        // one new dialog appeared.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size)
    }
}
