package com.torroren.android.sdk.brand.views.notifications

import android.net.Uri
import com.torroren.android.app.image.HttpClientConfig
import com.torroren.android.core.util.log.Logger
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

/**
 * Client of the notification server at [baseUrl]: the notifications of a push token, their read
 * state, and the registration of the push token. Every call blocks, so run it off the main thread;
 * a failure gives an empty list or false.
 */
class NotificationBackend(private val baseUrl: String) : HttpClientConfig() {

    init {
        afterInject()
    }

    /**
     * The notifications for the device with push token [token], newest first, each with its read
     * state.
     */
    fun notifications(token: String): List<Notification> = try {
        val request = Request.Builder().url(url("notifications", token)).build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Logger.error("Notifications could not be loaded: HTTP ${response.code}")
                emptyList()
            } else {
                val array = JSONArray(response.body!!.string())
                List(array.length()) {
                    val item = array.getJSONObject(it)
                    Notification(
                        item.getString("id"),
                        item.optString("title"),
                        item.optString("message"),
                        item.getString("date"),
                        if (item.isNull("imageUrl")) null else item.getString("imageUrl"),
                        item.getBoolean("read")
                    )
                }
            }
        }
    } catch (e: Exception) {
        Logger.error("Notifications could not be loaded", e)
        emptyList()
    }

    /** Marks [notification] read for the device with push token [token]. */
    fun markRead(token: String, notification: Notification): Boolean =
        post(Uri.parse(url("notifications/read", token)).buildUpon()
            .appendQueryParameter("id", notification.id).build().toString())

    /** Registers [token] for push notifications. */
    fun register(token: String): Boolean = post(url("push-tokens", token))

    /** Removes the registration of [token]. */
    fun unregister(token: String): Boolean = send(Request.Builder().url(url("push-tokens", token)).delete().build())

    private fun url(path: String, token: String): String =
        Uri.parse(baseUrl).buildUpon().appendEncodedPath("a1/$path").appendQueryParameter("token", token).build().toString()

    private fun post(url: String): Boolean =
        send(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build())

    private fun send(request: Request): Boolean = try {
        okHttpClient.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        Logger.error("Notification server request failed: ${request.method} ${request.url.encodedPath}", e)
        false
    }
}
