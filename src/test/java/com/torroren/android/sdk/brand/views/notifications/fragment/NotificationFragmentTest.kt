/*
 * Opens the push notification list through the handler for the PUSH_NOTIFICATIONS menu id, then
 * checks what each card shows. It also checks that tapping an unread card opens it in a dialog and
 * marks it read, both on the card and on the notification server. The list loads asynchronously,
 * so the test waits with awaitMain until the adapter holds three items. It then measures and lays
 * out the RecyclerView by hand, because view holders exist only for positions that have been laid
 * out. The helpers read a card by adapter position, test a TextView for a bold typeface and format
 * a server date as the card should show it.
 */
package com.torroren.android.sdk.brand.views.notifications.fragment

import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.prefs.AppPreferences
import com.torroren.android.elsewedy.R
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.sdk.brand.scan.MenuItemClickHandler
import com.torroren.android.sdk.brand.scan.drawer.MenuId
import com.torroren.android.sdk.brand.views.notifications.NotificationBackend
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import com.torroren.android.testsupport.awaitMain
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class NotificationFragmentTest {

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, which is
     * why the list is measured and laid out before any card is read.
     */
    private fun card(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The infix and binds tighter than !=, so this masks the style first. A null typeface counts
     * as style 0, which is not bold, and BOLD_ITALIC, style 3, gives 3 and 1 = 1, which is bold.
     */
    private fun TextView.isBold() = (typeface?.style ?: 0) and Typeface.BOLD != 0

    /** What the card shows for a date of the server's data file (not today). */
    private fun shown(date: String) =
        SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Date.from(OffsetDateTime.parse(date).toInstant()))

    @Test
    fun listFromTheServerWithDatesImagesAndReadState() {
        val activity = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup().get()
        MenuItemClickHandler(MenuId.PUSH_NOTIFICATIONS, activity).run()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.rvNotifications)
        awaitMain("notifications loaded") { list.adapter?.itemCount == 3 }
        // An exact 1080 by 4000 pixels, tall enough for all three cards to get view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)

        // data/notifications.tsv: n3 unread with image, n2 unread without, n1 read with image
        val newest = card(list, 0)
        assertEquals("New product range", newest.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The expected text is formatted in the JVM's default time zone through SimpleDateFormat,
        // so it matches the card wherever the test runs.
        assertEquals(shown("2024-11-20T09:30:00Z"), newest.findViewById<TextView>(R.id.tvReceivingTime).text.toString())
        assertTrue(newest.findViewById<TextView>(R.id.tvTitle).isBold())
        assertNotNull(newest.findViewById<ImageView>(R.id.ivIcon).drawable)
        assertNull(card(list, 1).findViewById<ImageView>(R.id.ivIcon).drawable)
        val oldest = card(list, 2)
        // The offset is folded into the instant first, so 05:46:45+02:00 is expected as 03-05-2023
        // 03:46:45 when the default zone is UTC.
        assertEquals(shown("2023-05-03T05:46:45+02:00"), oldest.findViewById<TextView>(R.id.tvReceivingTime).text.toString())
        assertTrue(!oldest.findViewById<TextView>(R.id.tvTitle).isBold())

        // Tapping an unread one opens it and marks it read, on the card and on the server.
        newest.findViewById<View>(R.id.cvPushNotification).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("New product range", shadowOf(dialog).title.toString())
        // The card switches to the read state only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!card(list, 0).findViewById<TextView>(R.id.tvTitle).isBold())
        val backend = NotificationBackend(SdkConfigs.appSettings.notificationUrl!!)
        val token = AppPreferences(activity).desiredPushToken!!
        // Marking the item read on the server is asynchronous, so the test polls the backend with
        // the app's push token until n3 reports read.
        awaitMain("read on the server") { backend.notifications(token).first { it.id == "n3" }.read }
    }
}
