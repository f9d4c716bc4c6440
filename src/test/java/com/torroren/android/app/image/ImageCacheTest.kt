/*
 * Tests ImageCache against a loopback HTTP server that counts every request and serves a 6×4 PNG
 * at /logo.png, answering 404 everywhere else. Cached images must be fetched once and returned as
 * the same Bitmap. Failed downloads must not be cached, and a URL that was never loaded must give
 * null.
 */
package com.torroren.android.app.image

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageCacheTest {

    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val found = exchange.requestURI.path == "/logo.png"
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.write(png)
            exchange.close()
        }
        start()
    }
    /**
     * JUnit makes a new instance for each test, so each test has its own server and port, and URLs
     * cached by the other test never match.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /** preload blocks on the network, so it runs off the main thread as its callers must. */
    private fun preloadOffMainThread(url: String) = Thread { ImageCache.preload(url) }.apply { start(); join() }

    @Test
    fun downloadsOnceAndServesFromMemory() {
        preloadOffMainThread("$base/logo.png")
        preloadOffMainThread("$base/logo.png")

        val bitmap = ImageCache.get("$base/logo.png")!!
        assertEquals(6, bitmap.width)
        assertEquals(4, bitmap.height)
        assertSame(bitmap, ImageCache.get("$base/logo.png"))
        // Two preloads but one request means the second preload was served from memory.
        assertEquals(1, requests.get())
    }

    @Test
    fun failedDownloadIsTriedAgain() {
        preloadOffMainThread("$base/missing.png")
        assertNull(ImageCache.get("$base/missing.png"))
        preloadOffMainThread("$base/missing.png")
        // The second preload reached the server again, so the 404 left nothing cached.
        assertEquals(2, requests.get())
        assertNull(ImageCache.get("$base/never-loaded.png"))
    }
}
