/*
 * Checks that AutoFitHelper, attached to a one-line text view, shrinks the text size so that new
 * text fits the 300 px width. It also checks that the size stops at the minimum from the
 * attributes and stays unchanged when sizeToFit is false. The fitted helper measures and lays out
 * the view before attaching, so the helper sees a real width. The order of ResourceIds.themeAttrs
 * is checked first because the helper reads the attributes by index.
 */
package com.torroren.android.sdk.utils.ui.views.autofittextview

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.torroren.android.elsewedy.R
import com.torroren.android.resources.ResourceIds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Text is measured with real fonts, hence native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoFitHelperTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A one-line view, 300 px wide, at 40 px, attached with the given attribute values. */
    private fun fitted(text: String, minTextSize: String, sizeToFit: String = "true"): AppCompatTextView {
        val view = AppCompatTextView(activity)
        view.layoutParams = ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setSingleLine()
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
        view.text = text
        // The width is exactly 300 and the height at most 200; the layout that follows gives the
        // view its size before the helper is attached.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 300, view.measuredHeight)
        // Attribute values are given as strings such as "4px" and "true", as they would appear in
        // XML.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.minTextSize, minTextSize)
            .addAttribute(R.attr.sizeToFit, sizeToFit)
            .build()
        AutoFitHelper.attach(view, attrs, 0)
        return view
    }

    @Test
    fun textShrinksToItsWidthButNotBelowTheMinimum() {
        // The helper reads the attributes by index: 0 minimum size, 1 precision, 2 enabled.
        assertArrayEquals(intArrayOf(R.attr.minTextSize, R.attr.precision, R.attr.sizeToFit), ResourceIds.themeAttrs)

        val long = "The scanner does not find the label"
        val view = fitted("Scan", "4px")
        // "Scan" already fits at 40 px, so attaching the helper leaves the size as it was.
        assertEquals(40f, view.textSize)
        // A new text is fitted as soon as it is set.
        view.text = long
        assertTrue(view.textSize < 40f && view.textSize > 4f)
        // The shrunk size makes the long text measure no wider than the 300 px view.
        assertTrue(view.paint.measureText(long) <= 300f)

        // The expected 30 is exactly the minimum, so the size stops there instead of going lower.
        assertEquals(30f, fitted(long, "30px").textSize)

        val disabled = fitted("Scan", "4px", sizeToFit = "false")
        disabled.text = long
        // With sizeToFit false, setting the long text does not change the 40 px size.
        assertEquals(40f, disabled.textSize)
    }
}
