/*
 * Obtains device locations, passes each non-null fix to the callback given at construction and
 * keeps the latest fix for getLastLocation. On API 23 and above, startLocationUpdates returns
 * silently if fine location permission is missing. Otherwise it uses Google Play services when
 * they are available, requesting a single last-known location. If not, it registers this object
 * with LocationManager for GPS and network updates every 100 ms with no minimum distance.
 * stopLocationUpdates only unregisters the LocationManager listener, because the Play services
 * path registers no ongoing updates.
 */
package com.torroren.android.sdk.scan.session.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import com.torroren.android.core.util.log.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

class LocationProvider(
	private val activity: Activity,
	private val locationCallback: (Location) -> Unit
) : LocationCallback(), LocationListener {

	/**
	 * This field is set only on the Play services path, and locationManager only on the fallback
	 * path.
	 */
	private var fusedClient: FusedLocationProviderClient? = null
	private var locationManager: LocationManager? = null
	private var lastLocation: Location? = null

	private fun onLocationResult(location: Location?) {
		location?.let {
			lastLocation = it
			locationCallback.invoke(it)
		}
	}

	fun getLastLocation(): Location? = lastLocation

	@SuppressLint("MissingPermission")
	fun startLocationUpdates() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return
			}
		}

		val googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
		if (googleAvailable) {
			fusedClient = FusedLocationProviderClient(activity)
			fusedClient?.lastLocation
				?.let { task ->
					task.addOnSuccessListener { location ->
						onLocationResult(location)
					}
					// The last-known location can succeed with null, and onLocationResult then
					// ignores it.
					task.addOnFailureListener(LocationFailureLogger)
				}
		} else {
			locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
			locationManager?.let {
				try {
					it.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						100L,
						0f,
						this,
						Looper.getMainLooper()
					)
				} catch (exception: java.lang.IllegalArgumentException) {
					Logger.log(exception.message)
				}
			}
			// Each provider is requested in its own try, so an IllegalArgumentException for one
			// provider does not prevent the other request.
			try {
				locationManager?.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					100L,
					0f,
					this,
					Looper.getMainLooper()
				)
			} catch (exception: java.lang.IllegalArgumentException) {
				Logger.log(exception.message)
			}
		}
	}

	/**
	 * Ends the updates that startLocationUpdates registered with the location manager.
	 */
	fun stopLocationUpdates() {
		locationManager?.removeUpdates(this)
	}

	override fun onLocationChanged(location: Location) {
		lastLocation = location
		onLocationResult(location)
	}

	override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

	override fun onProviderEnabled(provider: String) {}

	override fun onProviderDisabled(provider: String) {}
}
