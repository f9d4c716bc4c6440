/*
 * Uses native graphics so that drawing produces real pixels. The output directory comes from the
 * app.output.dir system property and defaults to target.
 */
package com.torroren.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.torroren.android.sdk.brand.scan.AvBrandMainActivity
import com.torroren.android.testsupport.ShadowGoogleApiAvailability
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the README's start command (not a test): Robolectric starts the app and its
 * launcher activity, and the first screen is drawn into target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowGoogleApiAvailability::class])
class AppStart {

  @Test
  fun start() {
    val activity = Robolectric.buildActivity(AvBrandMainActivity::class.java).setup().get()
    // Draining the main looper lets the fragment transactions and posted work from setup finish,
    // so the picture shows the settled first screen.
    shadowOf(Looper.getMainLooper()).idle()
    val decor = activity.window.decorView
    // The bitmap takes the decor view's laid-out size; at 360dp wide and xhdpi, which is 2 px per
    // dp, the width is 720 px.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    val out = File(System.getProperty("app.output.dir", "target"), "first-screen.png")
    // Creating the directory lets the run succeed on a checkout that has no output directory yet.
    out.parentFile.mkdirs()
    // PNG is lossless, so the quality value of 100 has no effect, and use closes the file stream.
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Wrote ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
  }
}
