/*
 * Feeds made-up positions into the Android location system under a test provider name. Each input
 * form (GeoPoint, LatLng or plain degrees) is turned into degrees and wrapped in a Location
 * stamped with the current time and 5 m accuracy. That Location is then handed to
 * LocationManager.setTestProviderLocation.
 */
package com.jalvenex.gamelibrary.controller;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

import java.lang.reflect.Method;

public class MockGPSProvider {
	public static final String GPS_MOCK_PROVIDER = "GpsMockProvider";
	
	private LocationManager locationManager;
	
	public MockGPSProvider(Context context){
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void updateFromGeoPoint(GeoPoint point){
		// GeoPoint stores microdegrees, so 52500000 / 1E6 gives 52.5 degrees.
		updateFromLatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}
	
	public void updateFromLatLng(LatLng latLng){
		updateFromLatLng(latLng.latitude, latLng.longitude);
	}
	
	public void updateFromLatLng(double lat, double lng){
		Location location = new Location(GPS_MOCK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(5);

        //Only for jellybean
        try {
            // Where Location has no makeComplete method, getMethod throws and the empty catch
            // skips this step. Where it exists, it fills the fields that setTestProviderLocation
            // checks for completeness.
            Method locationJellyBeanFixMethod = Location.class.getMethod(
                    "makeComplete");

            if(locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(location);
            }
        } catch (Exception e) {
        }

        updateFromLocation(location);
	}
	
	public void updateFromLocation(Location location){
		// This works only if a test provider with this name has been added and mock locations are
		// allowed; any failure is only logged.
		try {
			locationManager.setTestProviderLocation(GPS_MOCK_PROVIDER, location);
        } catch (Exception e) {
        	Log.e("GameLibrary", "Enable mock location providers!");
        }    		
	}
}
