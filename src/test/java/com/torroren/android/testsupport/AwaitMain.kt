package com.torroren.android.testsupport

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds, for work that goes to a worker thread (network)
 * and comes back on the main thread; fails after [timeoutMs].
 */
fun awaitMain(message: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out: $message", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
