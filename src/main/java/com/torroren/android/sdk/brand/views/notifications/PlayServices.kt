package com.torroren.android.sdk.brand.views.notifications

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object PlayServices {

    /**
     * Whether Google Play services are installed and usable on this device; push notifications
     * need them.
     */
    @JvmStatic
    fun areAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
