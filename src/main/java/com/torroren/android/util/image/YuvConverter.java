package com.torroren.android.util.image;

import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

public class YuvConverter
{
	/**
	 * Produces NV21 bytes: the full Y plane, then V and U interleaved at quarter resolution. The
	 * position of each plane buffer is moved.
	 */
	public static byte[] toNv21(Image image)
	{
		int w = image.getWidth(), h = image.getHeight();

		// Example: 640x480 gives 307200 Y bytes plus 2 x 76800 chroma bytes, 460800 in total.
		byte[] resultBytes = new byte[w * h / 4 * 2 + w * h];
		int stride = image.getPlanes()[0].getRowStride();

		ByteBuffer yBB = image.getPlanes()[0].getBuffer();
		ByteBuffer uBB = image.getPlanes()[1].getBuffer();
		ByteBuffer vBB = image.getPlanes()[2].getBuffer();

		int dstIndex = 0;
		if (stride == w)
		{
			// We can copy all at once
			yBB.get(resultBytes, dstIndex, w * h);
			dstIndex += w * h;
		} else
		{
			// Starts one stride before 0 so that the first row reads from offset 0. Only w bytes
			// per row are copied, which skips the padding.
			int srcIndex = -stride;
			for (int row = 0; row < h; ++row)
			{
				srcIndex += stride;
				yBB.position(srcIndex);
				yBB.get(resultBytes, dstIndex, w);
				dstIndex += w;
			}
		}

		// Interleave the u and v frames, filling up the rest of the buffer
		stride = image.getPlanes()[2].getRowStride();
		int pixelStride = image.getPlanes()[2].getPixelStride();

		// Tests whether the planes alias by flipping vBB[1] and checking whether uBB[0] changes
		// with it.
		if (pixelStride == 2 && stride == w && uBB.get(0) == vBB.get(1))
		{
			// maybe V an U planes overlap as per NV21, which means vBB[1] is alias of uBB[0]
			byte savePixel = vBB.get(1);
			byte toSetPixel = (byte) ~savePixel;
			try
			{
				vBB.put(1, toSetPixel);

				if (uBB.get(0) == toSetPixel)
				{
					vBB.put(1, savePixel);
					vBB.position(0);
					uBB.position(0);
					vBB.get(resultBytes, w * h, 1);
					// Copying V byte 0 and then the rest through U only works because the two
					// planes share memory.
					uBB.get(resultBytes, w * h + 1, uBB.remaining());

					return resultBytes;
				}

				// unfortunately, we cannot optimize
				vBB.put(1, savePixel);
			} catch (ReadOnlyBufferException readOnlyBufferException)
			{
			}
		}
		for (int row = 0; row < h / 2; ++row)
		{
			for (int col = 0; col < w / 2; ++col)
			{
				// U is indexed with the V plane's stride and pixel stride, so both planes must
				// share one layout.
				int vuPos = row * stride + col * pixelStride;

				resultBytes[dstIndex++] = vBB.get(vuPos);
				resultBytes[dstIndex++] = uBB.get(vuPos);
			}
		}

		return resultBytes;
	}
}
