package com.torroren.android.sdk.brand.views.notifications

import android.content.Context
import com.torroren.android.app.prefs.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Brings the push registration on the notification server in line with the Push notifications
 * preference: while it is on, the device's push token (desiredPushToken) is registered, and
 * registeredPushToken records what the server holds; when it is off, that registration is removed.
 */
class NotificationRegistrationFlow(context: Context, private val backend: NotificationBackend) {

    private val prefs = AppPreferences(context.applicationContext)

    suspend fun start() {
        withContext(Dispatchers.IO) { sync() }
    }

    private fun sync() {
        val registered = prefs.registeredPushToken
        if (prefs.pushNotificationEnabled) {
            val token = pushToken(prefs)
            if (token != registered) {
                if (registered != null && backend.unregister(registered)) {
                    prefs.registeredPushToken = null
                }
                if (backend.register(token)) {
                    prefs.registeredPushToken = token
                }
            }
        } else if (registered != null && backend.unregister(registered)) {
            prefs.registeredPushToken = null
        }
    }

    companion object {
        /**
         * The token that identifies this installation to the notification server, created once and
         * kept in desiredPushToken.
         */
        fun pushToken(prefs: AppPreferences): String =
            prefs.desiredPushToken ?: UUID.randomUUID().toString().also { prefs.desiredPushToken = it }
    }
}
