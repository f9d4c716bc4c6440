/*
 * Downloads one bitmap per URL on preload and keeps it in an in-memory map, while get only reads
 * that map and never downloads.
 */
package com.torroren.android.app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// Downloads bitmaps once and keeps them in memory by URL
object ImageCache {
    private val bitmaps = mutableMapOf<String, Bitmap?>()

    @JvmStatic
    fun preload(url: String) {
        // A failed or undecodable download is stored as null, so a later preload of that URL tries
        // again.
        if (bitmaps[url] == null) {
            bitmaps[url] = try {
                // The download runs on the calling thread.
                val connection: HttpURLConnection = URL(url)
                    .openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                // use closes the stream even if decoding throws.
                val bitmap = input.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
                bitmap
            } catch (e: Exception) {
                // Log exception
                e.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun get(url: String): Bitmap? {
        return bitmaps[url]
    }
}
