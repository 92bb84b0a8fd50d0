/*
 * Static geographic helpers on a spherical earth: shifting a point by metric offsets, measuring
 * great-circle distance between points given as GeoPoint, Location or LatLng, and projecting a
 * destination from a start, a distance and a heading. GeoPoint values carry microdegrees (degrees
 * times 1E6), so those overloads divide or multiply by 1E6 where they convert.
 */
package com.jalvenex.gamelibrary.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

public abstract class PositionMath {

	static final double EARTH_RADIUS = 6371009; // meters

	
	/**
	 * Moves geoPt dx meters east and dy meters north; for example, dy = 1000 adds 360 * 1000 /
	 * 4.0008E7 ≈ 0.009 degrees, which is 8998 microdegrees after truncation to int. The longitude
	 * step uses the already shifted latitude, and its scale grows as cos(latitude) shrinks toward
	 * the poles.
	 */
	public static GeoPoint metersLatLon(GeoPoint geoPt, double dx, double dy) {
	    // 4.0008E7: meridional circumference of the earth in meters
	    int lat = (int) (
	        geoPt.getLatitudeE6() +
	        (360 * dy / 4.0008E7) *
	        1E6
	    );
	
	    // 4.007516E7: equatorial circumference of the earth in meters
	    int lon = (int) (
	        geoPt.getLongitudeE6() +
	        (360 * dx / (4.007516E7 *
	                Math.cos(Math.toRadians(lat / 1E6)))) *
	        1E6
	    );
	
	    return new GeoPoint(lat, lon);
	}
	
	public static double distanceTo(GeoPoint point1, GeoPoint point2) {
		
		double theta = Math.toRadians(point1.getLongitudeE6() / 1E6 - point2.getLongitudeE6() / 1E6);
		double fromLatitude = Math.toRadians(point1.getLatitudeE6() / 1E6);
		double toLatitude = Math.toRadians(point2.getLatitudeE6() / 1E6);
		// Spherical law of cosines: dist becomes the cosine of the central angle between the two
		// points.
		double dist = Math.sin(fromLatitude) * Math.sin(toLatitude) + Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.cos(theta);
		// Rounding can put the cosine of a zero angle just above 1.
		dist = Math.acos(Math.min(dist, 1));
		dist = Math.toDegrees(dist);
		// Degrees times 60 give minutes of arc, 1.1515 turns those into miles, 1.609344 into
		// kilometers and 1000 into meters; two points one degree apart on the equator give 60 *
		// 1.1515 * 1.609344 * 1000 ≈ 111,190 m.
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist * 1000);
	}
	
	public static double distanceTo(GeoPoint geoPoint1, Location location) {

		double theta = Math.toRadians(geoPoint1.getLongitudeE6() / 1E6 - location.getLongitude());
		double fromLatitude = Math.toRadians(geoPoint1.getLatitudeE6() / 1E6);
		double toLatitude = Math.toRadians(location.getLatitude());
		double dist = Math.sin(fromLatitude) * Math.sin(toLatitude) + Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.cos(theta);
		// Rounding can put the cosine of a zero angle just above 1.
		dist = Math.acos(Math.min(dist, 1));
		dist = Math.toDegrees(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist * 1000);
	}
	
	public static double distanceTo(LatLng latLng1, LatLng latLng2) {

		double theta = Math.toRadians(latLng1.longitude - latLng2.longitude);
		double fromLatitude = Math.toRadians(latLng1.latitude);
		double toLatitude = Math.toRadians(latLng2.latitude);
		double dist = Math.sin(fromLatitude) * Math.sin(toLatitude) + Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.cos(theta);
		// Rounding can put the cosine of a zero angle just above 1.
		dist = Math.acos(Math.min(dist, 1));
		dist = Math.toDegrees(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist * 1000);
	}

	/**
	 * Great-circle destination: EARTH_RADIUS turns the distance into an angle, and heading is in
	 * degrees with 0 pointing north and 90 east; a zero distance returns the start point.
	 */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
        distance /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double cosDistance = Math.cos(distance);
        double sinDistance = Math.sin(distance);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(
                sinDistance * cosFromLat * Math.sin(heading),
                cosDistance - sinFromLat * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }

	
}
