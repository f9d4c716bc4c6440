package com.torroren.android.sdk.scan.session.location.service;

import android.app.Activity;
import android.content.Context;

import com.torroren.android.sdk.scan.session.location.LocationProvider;

import kotlin.Unit;

/**
 * Runs the location updates of the scan, one instance per process.
 */
public class ServiceControl {

    private static ServiceControl instance;

    private LocationProvider locationProvider;

    public static synchronized ServiceControl getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceControl();
        }
        return instance;
    }

    /**
     * Starts the location updates; without the location permission nothing is requested.
     */
    public void start(Activity activity) {
        // the provider keeps the latest location itself
        locationProvider = new LocationProvider(activity, location -> Unit.INSTANCE);
        locationProvider.startLocationUpdates();
    }

    /**
     * Ends the location updates that start began.
     */
    public void stop() {
        if (locationProvider != null) locationProvider.stopLocationUpdates();
    }
}
