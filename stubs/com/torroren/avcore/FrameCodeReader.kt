// Part of the stand-in for the vendor's scanning core (not served by any registry): reads the 2D code in a
// camera frame's NV21 luminance plane with ZXing. Both stand-in cores (CoreV7, legacy CoreLegacy) use it.
package com.torroren.avcore

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

object FrameCodeReader {

    /** Prefix of a code whose text is a label id; the rest is the label's id in base 36. */
    const val LABEL_PREFIX = "SLID:"

    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    /** The text of the 2D code in the frame, or null when there is none. */
    @JvmStatic
    fun read(nv21: ByteArray, offset: Int, width: Int, height: Int): String? = decode(nv21, offset, width, height)?.text

    /** The 2D code in the frame (its text and the points where it was found), or null when there is none. */
    @JvmStatic
    fun decode(nv21: ByteArray, offset: Int, width: Int, height: Int): Result? {
        if (width <= 0 || height <= 0 || nv21.size - offset < width * height) return null
        val luminance = if (offset == 0) nv21 else nv21.copyOfRange(offset, offset + width * height)
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            null
        } catch (e: ReaderException) {
            null
        }
    }

    /** The label id (lower-case base 36) when the code's text is a label id, else null. */
    @JvmStatic
    fun labelId(text: String?): String? {
        if (text == null || !text.startsWith(LABEL_PREFIX)) return null
        val id = text.substring(LABEL_PREFIX.length).trim().lowercase()
        return if (id.isNotEmpty() && id.all { it in '0'..'9' || it in 'a'..'z' }) id else null
    }
}
