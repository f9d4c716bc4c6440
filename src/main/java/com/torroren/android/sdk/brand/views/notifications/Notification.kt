package com.torroren.android.sdk.brand.views.notifications

/**
 * One notification of the notification server. [date] has the form yyyy-MM-dd'T'HH:mm:ss.SSSZZ,
 * e.g. 2023-05-03T05:46:45.000+02:00.
 */
data class Notification(
    val id: String,
    val title: String?,
    val message: String?,
    val date: String,
    val imageUrl: String?,
    var read: Boolean
)
