// Stand-in for Google Play services' fused location client (not to be had here). It hands on to
// Android's LocationManager: requesters get the GPS provider's locations on the main looper. In mock
// mode they get only the locations given to setMockLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> requesters = new HashMap<>();
    private boolean connected;
    private boolean mockMode;

    /**
     * failedListener is ignored and connecting always succeeds, while the real client reports a
     * connection that fails to that listener.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (android.location.LocationListener provider : requesters.values()) {
            locationManager.removeUpdates(provider);
        }
        requesters.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Priority and fastest interval are dropped and only the GPS provider is used. The real client
     * throws when it is not connected, but this stub has no such check.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener provider = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                if (!mockMode) {
                    listener.onLocationChanged(location);
                }
            }

            public void onStatusChanged(String name, int status, Bundle extras) {
            }

            public void onProviderEnabled(String name) {
            }

            public void onProviderDisabled(String name) {
            }
        };
        requesters.put(listener, provider);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, provider,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener provider = requesters.remove(listener);
        if (provider != null) {
            locationManager.removeUpdates(provider);
        }
    }

    public void setMockMode(boolean mockMode) {
        this.mockMode = mockMode;
    }

    public void setMockLocation(Location location) {
        if (mockMode) {
            for (LocationListener listener : requesters.keySet()) {
                listener.onLocationChanged(location);
            }
        }
    }
}
