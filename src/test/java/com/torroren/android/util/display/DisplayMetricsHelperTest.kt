/*
 * Checks DialogHelper's neighbour DisplayMetricsHelper, whose setters and getters are static and
 * called on a 360 by 640 dp xhdpi screen. Width for a rotation returns the preview width at 0 and
 * the preview height at 90 and 270. The ratio and scale getters divide the values that were set by
 * the surface sizes.
 */
package com.torroren.android.util.display

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DisplayMetricsHelperTest {

    @Test
    fun rotationSwapsTheSidesAndRatioAndScaleFollowTheSurfaceSize() {
        DisplayMetricsHelper.setCameraPreviewWidth(720)
        DisplayMetricsHelper.setCameraPreviewHeight(1280)
        // The preview is 720 by 1280, so rotation 0 gives the width 720, rotations 90 and 270 give
        // 1280, and the height at 180 stays 1280.
        assertEquals(720f, DisplayMetricsHelper.getWidthForRotation(0))
        assertEquals(1280f, DisplayMetricsHelper.getWidthForRotation(90))
        assertEquals(1280f, DisplayMetricsHelper.getHeightForRotation(180))
        assertEquals(1280f, DisplayMetricsHelper.getWidthForRotation(270))

        DisplayMetricsHelper.setSurfaceWidth(2f)
        DisplayMetricsHelper.setSurfaceHeight(4f)
        DisplayMetricsHelper.setRatioX(300.0)
        DisplayMetricsHelper.setScaleX(3.0)
        // The expected values are 300 / 2 = 150 (ratio over surface width) and 3.0 / 4 = 0.75
        // (scale over surface height).
        assertEquals(150.0, DisplayMetricsHelper.getRatioX(), 0.0)
        assertEquals(0.75, DisplayMetricsHelper.getScaleX(), 0.0)
    }
}
