package com.torroren.android.testsupport

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the device's Google Play services under Robolectric: they report as present
 * ([available]) unless a test sets it to false.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (available) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    companion object {
        @JvmStatic
        var available = true
    }
}
