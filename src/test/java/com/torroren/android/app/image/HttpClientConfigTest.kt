/*
 * Checks that HttpClientConfig.afterInject builds okHttpClient with 10 s connect and write
 * timeouts, a 30 s read timeout, and HTTP/2 plus HTTP/1.1 as its protocols.
 */
package com.torroren.android.app.image

import okhttp3.Protocol
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpClientConfigTest {

    @Test
    fun afterInjectBuildsTheClientWithItsTimeoutsAndProtocols() {
        // The anonymous subclass runs afterInject in its init block and exposes okHttpClient
        // through its own property.
        val client = object : HttpClientConfig() {
            init { afterInject() }
            val client get() = okHttpClient
        }.client

        assertEquals(10_000, client.connectTimeoutMillis)
        assertEquals(10_000, client.writeTimeoutMillis)
        assertEquals(30_000, client.readTimeoutMillis)
        // OkHttp drops the obsolete SPDY_3 from the list it is given.
        assertEquals(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1), client.protocols)
    }
}
