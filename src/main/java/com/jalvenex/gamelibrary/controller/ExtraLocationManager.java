package com.jalvenex.gamelibrary.controller;

import android.location.Location;

/**
 * A second location source; only its result callback is used so far.
 */
public class ExtraLocationManager {

	public static abstract class LocationResult {
		/**
		 * Implement this to receive the result. The class supplies nothing else.
		 */
		public abstract void gotLocation(Location location);
	}
}
