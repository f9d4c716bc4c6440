/*
 * Checks the sizes of the scan overlay's pieces under Robolectric. The first test checks the
 * heights that the card and label viewfinders give themselves when laid out before any layout
 * pass. The second checks the width of the region of interest that BracketScanOverlay measures
 * over a 400 by 800 preview at a portrait and a landscape rotation.
 */
package com.torroren.android.sdk.scan.viewfinder

import android.app.Activity
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.torroren.android.sdk.integration.configs.AvBranding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scan overlay's viewfinder images and region of interest. */
@RunWith(RobolectricTestRunner::class)
class ViewfinderTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own created and resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun imagesPlacedBeforeLayoutKeepTheImageShape() {
        // The stand-in drawables are square, so each image is as tall as it is wide.
        val card = ChequeCardViewfinder(activity, 0f, 0f, 300f)
        val label = LabelViewfinder(activity, 0f, 0f, 300f)
        FrameLayout(activity).apply { addView(card); addView(label) }
        // layoutAndShow runs before the parent has measured anything, so the height can only come
        // from the image shape and the 300 width passed in.
        card.layoutAndShow()
        label.layoutAndShow()
        assertEquals(300, card.layoutParams.height)
        // The card's expected height equals its 300 width, while the label's is one and a half
        // times that width.
        assertEquals(450, label.layoutParams.height)
    }

    @Test
    fun regionOfInterestSwapsThePreviewSidesOnlyInLandscape() {
        val preview = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(preview, FrameLayout.LayoutParams(400, 800)) })
        // Idling the main looper lets the 400 by 800 preview be laid out before any region is
        // measured.
        shadowOf(Looper.getMainLooper()).idle()
        // At 180 the region width is 200 / 400 = 0.5 of the preview width; at 270 the sides swap,
        // giving 200 / 800 = 0.25.
        for ((rotation, regionWidth) in listOf(180 to 0.5f, 270 to 0.25f)) {
            val overlay = BracketScanOverlay(activity, rotation, AvBranding(), ImageView(activity),
                    RelativeLayout(activity), RelativeLayout(activity), RelativeLayout(activity))
            overlay.bracketSize = 200f
            var region = RectF()
            // The region comes back through a callback, and the idle on the next line lets any
            // posted work run before the assertion.
            overlay.measureRegion(preview) { region = it }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("rotation $rotation", regionWidth, region.width(), 0.001f)
        }
    }
}
