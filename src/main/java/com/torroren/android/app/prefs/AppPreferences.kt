/*
 * Exposes the app's persisted settings as typed properties, each delegated to its own key in one
 * private shared-preferences file, and ScanConfig reads the sound and vibration flags from here
 * for scan feedback.
 */
package com.torroren.android.app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.torroren.android.sdk.commons.settings.bool
import com.torroren.android.sdk.commons.settings.int_
import com.torroren.android.sdk.commons.settings.long_
import com.torroren.android.sdk.commons.settings.stringOpt

class AppPreferences(context: Context) {
    /**
     * Every instance reads the same file, so separate instances share their values.
     */
    private val pref: SharedPreferences = context.getSharedPreferences("AvAppSharedPreferences", Context.MODE_PRIVATE)
    /**
     * The default is 3, not 0 as for the other Int settings here.
     */
    var migrationRevision: Int by pref.int_("migrationRevision", 3)
    var firstAppStart: Boolean by pref.bool("firstAppStart", true)
    /**
     * ScanConfig reads this on every acoustic-feedback query, so a change applies on the next
     * query.
     */
    var isSoundOn: Boolean by pref.bool("isSoundOn", true)
    var isVibrationOn: Boolean by pref.bool("isVibrationOn", true)
    var pushNotificationEnabled: Boolean by pref.bool("pushNotificationEnabled", true)
    /**
     * This is kept apart from registeredPushToken, so the wanted token and the last registered one
     * can differ.
     */
    var desiredPushToken: String? by pref.stringOpt("desiredPushToken")
    var registeredPushToken: String? by pref.stringOpt("registeredPushToken")
    var eulaAcceptedDate: Long by pref.long_("eulaAcceptedDate", 0L)
    var currentScanId: Int by pref.int_("currentScanId", 0)
    var itemIndex: Int by pref.int_("itemIndex", 0)
    var notificationPermissionRequested: Boolean by pref.bool("notificationPermissionRequested", false)
    var recording: Int by pref.int_("recording", 0)
    var isPublicRecordingApp: Boolean by pref.bool("isPublicRecordingApp", false)
    var isRecModuleSelectAll: Boolean by pref.bool("isRecModuleSelectAll", false)
}
