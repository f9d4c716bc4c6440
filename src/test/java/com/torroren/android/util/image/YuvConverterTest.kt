/*
 * Feeds YuvConverter.toNv21 a hand-built YUV_420_888 frame whose chroma planes are read-only
 * buffers, and checks the NV21 output. The output is the Y bytes followed by interleaved V and U
 * samples, V first. Plane and Frame are minimal Image subclasses that return fixed sizes, strides
 * and buffers.
 */
package com.torroren.android.util.image

import android.graphics.ImageFormat
import android.media.Image
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class YuvConverterTest {

    private class Plane(private val bytes: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        /**
         * Each call returns the same buffer object, so every read shares its position.
         */
        override fun getBuffer() = bytes
    }

    private class Frame(private val width: Int, private val height: Int, private val planes: Array<Plane>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getPlanes(): Array<Image.Plane> = arrayOf(*planes)
        /**
         * There is nothing to release, so close does nothing.
         */
        override fun close() {}
        override fun getTransform() = 0
        override fun getScalingMode() = 0
    }

    @Test
    fun readOnlyInterleavedChromaIsCopiedPixelByPixel() {
        // 4x2: one chroma row of two pixels; U = 7, 8 and V = 9, 7 in separate read-only buffers,
        // so V[1] equals U[0] as it would if the planes shared memory
        val y = ByteBuffer.wrap(ByteArray(8) { it.toByte() })
        // At a pixel stride of 2, each chroma plane's two samples sit at byte positions 0 and 2.
        val u = ByteBuffer.wrap(byteArrayOf(7, 0, 8, 0)).asReadOnlyBuffer()
        val v = ByteBuffer.wrap(byteArrayOf(9, 7, 10, 0)).asReadOnlyBuffer()
        // The planes are in Image order (Y, U, V); a Y row stride of 4 equals the width, so the 8
        // Y bytes come through unchanged.
        val nv21 = YuvConverter.toNv21(Frame(4, 2, arrayOf(Plane(y, 4, 1), Plane(u, 4, 2), Plane(v, 4, 2))))
        // A 4 by 2 frame has a 2 by 1 chroma grid, so the 8 Y bytes are followed by V0, U0, V1,
        // U1, which is 9, 7, 10, 8.
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 9, 7, 10, 8), nv21)
    }
}
