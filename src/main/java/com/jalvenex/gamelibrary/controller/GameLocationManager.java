package com.jalvenex.gamelibrary.controller;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Follows the player's position from the GPS and network providers, raw NMEA sentences and a mock
 * provider. It picks which fix becomes current and tells the registered listeners. Provider
 * updates arrive on the looper of the handler given to the constructor.
 */
public class GameLocationManager
			implements GpsStatus.Listener, LocationListener, GpsStatus.NmeaListener {

	/**
	 * onLocationUpdate can get null when GPS starts before any fix. onSatelliteCountUpdate gets
	 * the number of satellites used in the fix.
	 */
	public interface PlayerLocationListener {
		void onLocationUpdate(Location location);
		void onSatelliteCountUpdate(int nrSatellites);
	}
	
	/**
	 * Set only by accepted provider fixes, accepted NMEA fixes and setMockLocation. It is null
	 * until one of them runs.
	 */
	private Location currentLocation = null;
	private long lastNetworkLocationUpdated = 0;
	private long lastLocationMillis =0;
	
	private long lastGpsLocationUpdated = 0;
	private long lastUsedLocation = SystemClock.elapsedRealtime();
	
	private LocationManager locationManager = null;
	private Context context = null;
	private Handler handler = null;
	private ArrayList<PlayerLocationListener> listeners = new ArrayList<PlayerLocationListener>();
	private Location lastLocation;
	private Location lastGpsLocation;
	private Location lastNetworkLocation;
	
	/** From which minute location update jumps are treated the same way as no update at all */
	private static final int TWO_MINUTES = 1000 * 60 * 2;	
	
	/** Gps update time interval in ms (0-> constant) */
	private static final long GPS_UPDATE_TIME_INTERVAL = 3000;
	
	/** Gps update distance interval in m (0-> constant) */
	private static final float GPS_UPDATE_DISTANCE_INTERVAL = 0.5f;

	/** Network update time interval in ms (0-> constant) */
	private static final long NETWORK_UPDATE_TIME_INTERVAL = 10000;
	
	/** Network update distance interval in m (0-> constant) */
	private static final float NETWORK_UPDATE_DISTANCE_INTERVAL = 10.0f;

	/** Location provider mode values */
	public static final int MODE_DISABLED = 0;
	public static final int MODE_GPS = 1;
	public static final int MODE_MOCK = 2;

	/** Location provider mode. 0=don't use, 1=GPS, 2=Mock GPS */
	/** This setting defines what kind of provider to use */
	private int mode = MODE_DISABLED;

	/** Count of satellites used in the current fix */
	private int gpsSatelliteCount = 0;
	
	/**
	 * Once this is true, a network fix needs under 25 m instead of under 75 m.
	 */
	private Boolean hadGpsFix = false;
	
	/**
	 * Grows with every NMEA sentence. Only getNmeaSummary empties it.
	 */
	private ArrayList<String> nmeaLines = new ArrayList<String>();
	
	public int getGpsSatelliteCount() {
		return gpsSatelliteCount;
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Gets the time since last update of a location.
	 * 
	 * @return time in sec
	 */
	public int getTimeSinceUpdate() {
		int result = -1;
		
		// Whole seconds since the last location accepted by onLocationChanged, truncated (2999 ms
		// gives 2). Before the first fix it counts from construction. NMEA fixes do not reset it.
		long elapsed = SystemClock.elapsedRealtime();
		
		elapsed -= lastUsedLocation;
		
		elapsed /= 1000;
		
		result = (int) elapsed;
		
		return result;
	}
	
	
	/**
	 * Gets GPS precision in meters.
	 * 
	 * @return precision in meters
	 */
	public float getGpsAccuracy() {
		
		// Reported as 200 m when there is no location, or it carries no accuracy.
		float gpsAccuracy = 200.0f;
		
		if(currentLocation != null && currentLocation.hasAccuracy()) {
			gpsAccuracy = currentLocation.getAccuracy();
		}
		
		return gpsAccuracy;
	}
	
	/**
	 * Returns curLocProv: 1 network, 2 GPS provider, 3 NMEA. It starts at 1, and setMockLocation
	 * leaves it unchanged.
	 */
	public int getGps() {
		return curLocProv;
	}

	/**
	 * Set provider mode. Stops the listeners of the previous mode and starts the ones of the new mode.
	 * @param mode: 0=don't use, 1=use GPS, 2=use Mock Gps
	 * @return Was mode changed and the new provider started
	 */
	public boolean setMode(int mode) {

		// Setting the current mode again returns false. Switching to MODE_DISABLED starts nothing
		// and returns true.
		boolean changedMode = this.mode != mode;
		
		if (this.mode != mode) {
			// Stop listeners from previous mode
			if (this.mode == GameLocationManager.MODE_GPS) {
				stopGpsLocationProvider();
			} else if (this.mode == GameLocationManager.MODE_MOCK) {
				stopMockLocationProvider();
			} else {
				// Also runs when leaving MODE_DISABLED, so any registered updates are removed
				// before the new mode starts.
				stopLocationProvider();
			}
			
			this.mode = mode;
			
			// Start listeners for current mode
			if (this.mode == GameLocationManager.MODE_GPS) {
				// A failed start returns false, but mode keeps the new value. Calling again with
				// the same mode then does not retry.
				changedMode = startGpsLocationProvider();
			} else if (this.mode == GameLocationManager.MODE_MOCK) {
				changedMode = startMockLocationProvider();
			}

		}

		return changedMode;
	}

	/**
	 * Starts listening to GPS status and GPS location updates.
	 * 
	 * @throws SecurityException
	 */
	private boolean startGpsLocationProvider() {

		Log.v("GameLibrary","Starting GPS location provider");

		boolean result = true;

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			Toast.makeText(context, "Start GPS loc prov", Toast.LENGTH_LONG).show();

			locationManager.addGpsStatusListener(this);
			locationManager.addNmeaListener(this);

			// Updates arrive on the handler's looper, so the listener callbacks below run on that
			// thread.
			locationManager
					.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							GPS_UPDATE_TIME_INTERVAL,
							GPS_UPDATE_DISTANCE_INTERVAL, this,
							handler.getLooper());

			// The passive last-known location is only logged. It does not become currentLocation.
			Location lastKnown = locationManager.getLastKnownLocation("passive");
			if (lastKnown != null) {
				if (lastKnown.hasAccuracy()) {
					Log.d("Map", "Using old location " + lastKnown.toString());
				}
			}

			// Listeners are told about currentLocation right away, and it may still be null.
			for (PlayerLocationListener listener : listeners) {
				listener.onLocationUpdate(currentLocation);
			}
		} else {
			Toast.makeText(context,
					"GPS is off. Please turn GPS on.",
					Toast.LENGTH_LONG).show();

			result = false;
		}

		return result;
	}

	private boolean startMockLocationProvider() {

		Log.v("GameLibrary","Starting mock location provider");

		boolean result = true;

		String testProvider = MockGPSProvider.GPS_MOCK_PROVIDER;

		// The test provider is added only when it is not already enabled. addTestProvider throws
		// SecurityException unless the app may supply mock locations.
		if (!locationManager.isProviderEnabled(testProvider)) {

			// The flags are in order: needs network, satellites, cell, has cost, altitude, speed,
			// bearing. Then come the power requirement and the accuracy. Only altitude support is
			// claimed.
			locationManager.addTestProvider(testProvider, false, false, false, false,
					true, false, false,
					0, 5);

			locationManager.setTestProviderEnabled(testProvider, true);
		}

		if (locationManager.isProviderEnabled(testProvider)) {

			// Zero time and distance intervals deliver every location the test provider gets.
			locationManager.requestLocationUpdates(testProvider,
					0, 0,
					this, handler.getLooper());
		} else {
			result = false;
		}

		return result;
	}
	
	public void setMockLocation (LatLng mlatlng) {
		
		// Runs in every mode except GPS, including MODE_DISABLED. It skips checkLocationUpdate and
		// makes the tapped location the current and last one.
		if (this.mode != GameLocationManager.MODE_GPS) {

			// The provider string "GPS_PROVIDER" differs from the "gps" that checkLocationUpdate
			// matches. isSameProvider therefore counts these fixes apart from provider GPS fixes.
			Location location = new Location("GPS_PROVIDER");
			location.setLatitude(mlatlng.latitude);
			location.setLongitude(mlatlng.longitude);
			location.setTime(System.currentTimeMillis());
			// A fixed 5 m, so getGpsAccuracy reports 5 while this location is current.
			location.setAccuracy(5);
			
			// Complete the location via reflection where the method exists
			try {
			    // getMethod throws rather than returning null when the method is absent, and the
			    // catch below absorbs that.
			    Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
			    if(locationJellyBeanFixMethod != null)
			        locationJellyBeanFixMethod.invoke(location);
			} catch (Exception e) {
			    // Method not available, ignore
			}

			lastLocation = location;
			currentLocation = location;
			// Resets the getTimeSinceUpdate clock, just as an accepted provider fix does.
			lastUsedLocation = SystemClock.elapsedRealtime();
			
			for (PlayerLocationListener listener : listeners)
				listener.onLocationUpdate(location);
		}
	}

	private void stopMockLocationProvider() {
		
		String testProvider = MockGPSProvider.GPS_MOCK_PROVIDER;
		
		// The test provider is removed only when it is enabled. Updates are removed either way.
		if (locationManager.isProviderEnabled(testProvider)) {

			locationManager.removeTestProvider(testProvider);

		}
		
		stopLocationProvider();
	}

	private void stopGpsLocationProvider() {

		stopLocationProvider();
	}

	public void stopLocationProvider() {
		locationManager.removeGpsStatusListener(this);
		locationManager.removeNmeaListener(this);
		
		locationManager.removeUpdates(this);
	}

	/**
	 * mode starts as MODE_DISABLED, so nothing is registered until setMode is called. The context
	 * is kept for toasts and the handler for its looper.
	 */
	public GameLocationManager (Context context, Handler handler) {

		this.context = context;

		this.handler = handler;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		Log.v("Location",location.toString());
		
		Toast.makeText(context, "Got Location update", Toast.LENGTH_LONG).show();

		// A rejected fix changes neither currentLocation nor the clock, though checkLocationUpdate
		// may still have stored it as lastLocation.
		if (checkLocationUpdate(location)) {

			currentLocation = location;
			lastUsedLocation = SystemClock.elapsedRealtime();

			for (PlayerLocationListener listener : listeners)
				listener.onLocationUpdate(location);

		}
	 }

	/**
	 * Decides whether a provider fix becomes current. Only the "network" and "gps" providers,
	 * compared ignoring case, can pass, and any other name is rejected. A null location returns
	 * false.
	 */
	private Boolean checkLocationUpdate(Location location) {

		Boolean hadChanged = false;
		
		if (location != null) {
			
			// Updated for every non-null location, even ones rejected below.
			lastLocationMillis = SystemClock.elapsedRealtime();
			
			 
			// A fix with exactly the current coordinates is dropped before lastLocation is set,
			// even when it is more accurate.
			String locProv = location.getProvider();
			
			// check for same location
			if(currentLocation != null && currentLocation.getLatitude() == location.getLatitude() && currentLocation.getLongitude() == location.getLongitude()) {
				// same location
			}
			else {
			
				// Store as last location
				lastLocation = location;
	
				boolean update = false;
				
				if (locProv != null) {
					if (locProv.equalsIgnoreCase("network")) {

						lastNetworkLocation = location;
						lastNetworkLocationUpdated = SystemClock.elapsedRealtime();
						
						// Check last gps update
						if(SystemClock.elapsedRealtime()-lastGpsLocationUpdated > 15000) {
							// Both checks apply only after 15 s without a GPS update. For example,
							// a 50 m network fix passes before the first GPS fix and fails after
							// it.
							if (hadGpsFix == false && location.hasAccuracy() && location.getAccuracy() < 75) {
								update = true;
								curLocProv = 1;
							}
						
							if (location.hasAccuracy() && location.getAccuracy() < 25) {
								update = true;
								curLocProv = 1;
							}
						}
					}
				}
				
				// GPS provider fixes are accepted under 100 m. hadGpsFix stays true from then on,
				// because nothing here sets it back to false.
				if(locProv != null && locProv.equalsIgnoreCase("gps")  && location.hasAccuracy()) {

						// A fix at 100 m or more is rejected here, although it already became
						// lastLocation above.
						if (location.getAccuracy() < 100) {
							update = true;
							lastGpsLocationUpdated = SystemClock.elapsedRealtime();
							hadGpsFix = true;
							curLocProv = 2;
							lastGpsLocation = location;
						}
				}
				
				// Report whether the location should be used
				if (update) {
					hadChanged = true;
				}
			}
		} else {
			Toast.makeText(context, "Location == null",
					Toast.LENGTH_LONG).show();
		}
		
		return hadChanged;
	}

	/**
	 * Provider and status changes are ignored. A disabled provider shows only as missing updates.
	 */
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onGpsStatusChanged(int event) {
			
			// Counts only satellites used in the fix. Listeners are told on every status event,
			// even when the count is unchanged.
			GpsStatus status = locationManager.getGpsStatus(null);
		    
		    	Iterator<GpsSatellite> gpsSatelliteIterator = status.getSatellites().iterator();
		    	
		    	// Reset before counting, so no used satellites gives 0.
		    	gpsSatelliteCount = 0;

		            while (gpsSatelliteIterator.hasNext()) {

		                GpsSatellite gpssatellite = gpsSatelliteIterator
		                        .next();

		                if(gpssatellite.usedInFix())
		                	gpsSatelliteCount++;
		            }
		        
		        for (PlayerLocationListener listener : listeners)
					listener.onSatelliteCountUpdate(gpsSatelliteCount);
	}
		
		
	/** Control location update */

	/**
	 * Check whether a new fix is better than the current best one,
	 * based on its age, accuracy and provider.
	 * 
	 * @param location
	 * @param currentBestLocation
	 * @return
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		
		boolean result = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Ages come from getTime() wall-clock stamps, so the two fixes are compared by the
			// times they carry, not by when they arrived.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {

				result = true;

				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {

				result = false;

			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// The accuracy difference is truncated to int. For example, 20.7 m against 20.2 m
				// gives 0, so neither fix counts as more or less accurate, and a newer fix wins.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Only a fix more than 200 m worse is rejected when it is newer and comes from the
				// same provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of recency and
				// accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					// For example, a newer fix at 150 m against 20 m from the same provider passes
					// here, because 130 is not over 200.
					result = true;
				}
			}

		}

		return result;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	
	/** List handling */

	public void registerListener(
		PlayerLocationListener listener) {
		// ArrayList allows duplicates, so a listener registered twice gets every update twice.
		// remove drops one occurrence.
		listeners.add(listener);
	}

	public void unregisterListener(
		PlayerLocationListener listener) {
		// A listener that was never registered is ignored.
		listeners.remove(listener);
	}
	
	/*
	 * Location manager
	 */

	public Location getLocation() {
		
		return currentLocation;
	}

	public Location getLastLocation() {

		// The latest fix that passed the same-coordinate check, whether accepted or not, or the
		// latest mock location. It may be null.
		return lastLocation;
	}

	/**
	 * Returns current location or, if there is none, the last known location
	 * of the enabled providers.
	 * 
	 * @return Location
	 */
	public Location getCourseLocation() {

		// Neither path stores the result, so currentLocation stays null when a last-known location
		// is returned.
		Location result = null;

		if (currentLocation == null) {

			// For now just get last known location
			List<String> providers = locationManager.getProviders(true);
			
			Log.d("Map", "Get course location");

			// Enabled providers are tried from last to first, and the first non-null last-known
			// location wins.
			for (int i = providers.size() - 1; i >= 0; i--) {

				result = locationManager
						.getLastKnownLocation(providers.get(i));
				if (result != null) {
					break;
				}
			}

			if (result == null) {
				Log.d("Map", "Location null");
			}
		} else {
			result = currentLocation;
		}
		
		return result;
	}
	
	// **** NMEA handling

	    private String fixTime;
	    /**
	     * The fix under construction. Sentences with the same time field fill the same Location
	     * object, and a new time starts a fresh one.
	     */
	    private Location fix;
	    private Boolean hasRMC = false, hasGGA = false;
	    private long fixTimestamp;
	    
	    private String LOG_TAG = "GPS";
    	/**
    	 * Starts at 1. Until the GPS provider supplies a fix, every NMEA fix with a valid quality
    	 * replaces currentLocation without an accuracy check.
    	 */
    	private int curLocProv = 1;
    	
    	/**
    	 * Metres of accuracy per unit of HDOP. For example, an HDOP of 1.2 gives 12 m.
    	 */
    	private float precision = 10.0f;

	    /**
	     * Never reassigned in this class, so the checks against 1 and 2 below always hold.
	     */
	    private int mockStatus = 0;
	    
	/**
	 * The system timestamp is ignored. Fix times come from the sentence's own time field.
	 */
	@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			
			// Kept for getNmeaSummary, which the next update sends.
			nmeaLines.add(nmea);
			parseNmeaSentence(nmea);
	 
         }
		
		// ** NMEA Parse
		
	    public String parseNmeaSentence(String gpsSentence) throws SecurityException {

	        // result is never assigned, so every path returns null.
	        String result = null;

	        // Split data at ,
	        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
	        splitter.setString(gpsSentence);

	        // The first field keeps its "$". Only "$GP" talker ids are matched, so a sentence such
	        // as "$GNGGA" falls through and returns null.
	        String command = splitter.next();

	        if (command.equals("$GPGGA")) {
	            try {
	                String time = splitter.next();
	                String latitude = splitter.next();
	                String latitudeOrientation = splitter.next();
	                String longitude = splitter.next();
	                String longitudeOrientation = splitter.next();
	                String fixQuality = splitter.next();
	                String nSats = splitter.next();
	                String hdop = splitter.next();
	                String altitude = splitter.next();
	                // altitude unit
	                splitter.next();

	                if (fixQuality == null || fixQuality.equals("") || fixQuality.equals("0")) {
	                    // location is unknown, all the other data should be empty
	                    if (fixQuality.equals("0") && mockStatus != 1) {
	                        parseNmeaTime(time);
	                    }
	                    return result;
	                }
					
	                // Parse location

	                if (mockStatus != 2) {
	                    parseNmeaTime(time);
	                }

	                // Create new fix object if timing
	                if (!time.equals(fixTime)) {
	                    // fixTime starts null, so the first valid sentence always lands here and
	                    // fix is created before anything writes to it.
	                    fix = new Location("GPS_PROVIDER");
	                    fixTime = time;
	                    // fixTimestamp and the fix time are 0 when the time field cannot be
	                    // parsed.
	                    fixTimestamp = parseNmeaTime(time);
	                    fix.setTime(fixTimestamp);
	                    Log.v("GPS", "Fix: " + fix);
	                    
	                }
					
	                // Assign all values to fix object
	                if (latitude != null && !latitude.equals("")) {
	                    fix.setLatitude(parseNmeaLatitude(latitude, latitudeOrientation));
	                }

	                if (longitude != null && !longitude.equals("")) {
	                    fix.setLongitude(parseNmeaLongitude(longitude, longitudeOrientation));
	                }

	                if (hdop != null && !hdop.equals("")) {
	                    // Accuracy is estimated from the horizontal dilution of precision
	                    fix.setAccuracy(Float.parseFloat(hdop)*precision);
	                }

	                if (altitude != null && !altitude.equals("")) {
	                    fix.setAltitude(Double.parseDouble(altitude));
	                }
	                
	                // we have enough information to create a fix
	                
	                
	                Boolean update = false;

	    			// curLocProv records the source of currentLocation: 1 network, 2 the GPS
	    			// provider via onLocationChanged, 3 this NMEA parser. An NMEA fix replaces the
	    			// current one unless the GPS provider supplied it. In that case it replaces it
	    			// only when the current location has no accuracy, or when no GPS update came
	    			// for 15 s and this fix is under 100 m.
	    			if (curLocProv != 2) {
	    				
	    				// Later sentences with this time keep filling the same object.
	    				// currentLocation and the object the listeners got therefore change in
	    				// place.
	    				currentLocation = fix;
	    				
	    				update = true;
	    				curLocProv = 3;
	    			}
	    			else {
	    				
	    				// Check accuracy of system
	    				if(!currentLocation.hasAccuracy()) {
		    				// currentLocation is non-null here, because curLocProv becomes 2 only
		    				// when onLocationChanged accepts a GPS fix and stores it.
		    				currentLocation = fix;
		    				update = true;
		    				curLocProv = 3;
	    				}
	    				//Check if we have recent gps location object
	    				else {
	    				    	// For example, a 60 m NMEA fix 20 s after the last GPS update
	    				    	// replaces the current location. At 10 s, or at 120 m, it does
	    				    	// not.
	    				    	if((SystemClock.elapsedRealtime()-lastGpsLocationUpdated > 15000) && fix.hasAccuracy() && fix.getAccuracy() < 100) {
	    				    		
	    							update = true;
	    							currentLocation = fix;
	    							curLocProv = 3;
	    						}
	    				}
	    			}
					
					// Pass location to listeners
					if (update) {
						
						// Also set for NMEA fixes, so accepted NMEA data keeps network locations
						// out for the next 15 s, just as provider GPS fixes do.
						lastGpsLocationUpdated = SystemClock.elapsedRealtime();

						for (PlayerLocationListener listener : listeners)
							listener.onLocationUpdate(fix);
					}

	            }
	            catch (Exception e) {

	                // Any exception while reading the sentence, such as a number that fails to
	                // parse, drops it. The fields already written to fix stay.
	                return result;
	            }
	        }
	        else if (command.equals("$GPRMC")) {
	            // RMC only fills the shared fix. It sets no current location and tells no
	            // listener, though a fix that is already current sees the new values.
	            String time = splitter.next();
	            String status = splitter.next();
	            String latitude = splitter.next();
	            String latitudeOrientation = splitter.next();
	            String longitude = splitter.next();
	            String longitudeOrientation = splitter.next();
	            String speed = splitter.next();
	            String trackAngle = splitter.next();
	            String date = splitter.next();
	            String magneticVariation = splitter.next();
	            String magneticVariationDirection = splitter.next();

	            // Only status "A" counts as a valid fix.
	            if (status == null || status.equals("") || !status.equals("A")) {
	                // invalid fix, all other fields of this sentence should be empty
	                if (status.equals("V") && mockStatus != 1) {
	                    parseNmeaTime(time);
	                }
	                return result;
	            }

	            // Parse time
	            if (mockStatus != 2) {
	                parseNmeaTime(time);
	            }

	            // Create new fix object if timing
	            if (!time.equals(fixTime)) {
	                fix = new Location("GPS_PROVIDER");
	                fixTime = time;
	                fixTimestamp = parseNmeaTime(time);
	                fix.setTime(fixTimestamp);
	            }

	            // Now fill this fix object with data

	            if (latitude != null && !latitude.equals("")) {
	                fix.setLatitude(parseNmeaLatitude(latitude, latitudeOrientation));
	            }

	            if (longitude != null && !longitude.equals("")) {
	                fix.setLongitude(parseNmeaLongitude(longitude, longitudeOrientation));
	            }

	            if (speed != null && !speed.equals("")) {
	                // RMC gives the speed over ground in knots, hence the "N" unit.
	                fix.setSpeed(parseNmeaSpeed(speed, "N"));
	            }

	            if (trackAngle != null && !trackAngle.equals("")) {
	                // The track angle in degrees is taken as the bearing unchanged.
	                fix.setBearing(Float.parseFloat(trackAngle));
	            }
           
	            hasRMC = true;
	        }
	        // GPS Satellite data
	        else if (command.equals("$GPGSA")) {
	        		// Fields are read and ignored: selection mode, fix mode,
	        		// up to 12 satellite PRNs (skipped unless fix mode is "1"),
	        		// position, horizontal and vertical dilution of precision
	            
	        		String ignored = splitter.next();
	        		String gpsMode = splitter.next();
	        		for (int ii=0; ii<12; ++ii) {
	        			if (!"1".equals(gpsMode))
	        				ignored = splitter.next();
	        		}
	        		
	        		ignored = splitter.next();
	        		ignored = splitter.next();
	        		ignored = splitter.next();
	            }
		            else if (command.equals("$GPVTG")) {
		                // Fields are read and ignored
		                String trueTrack = splitter.next();
		                String trueTrackUnits = splitter.next();
		                String magneticTrack = splitter.next();
		                String magneticTrackUnits = splitter.next();
		                String groundSpeedKnots = splitter.next();
		                String groundSeepKnotsUnits = splitter.next();
		                String groundSpeedKmph = splitter.next();
		                String groundSpeedKmphUnits = splitter.next();
		            }
		                else if (command.equals("$GPGLL")) {
		                    // Fields are read and ignored
		                    String gplllatitude = splitter.next();
		                    String gplllatitudeOrientation = splitter.next();
		                    String gplllongitude = splitter.next();
		                    String gplllongitudeOrientation = splitter.next();
		                    String gplltime = splitter.next();
		                    String gpllstatus = splitter.next();
		            }

	        return result;
	    }

	    /**
	     * Returns combined NMEA sentences as String
	     * @return
	     */
		public String getNmeaSummary() {
	    	
	    	// Lines keep their arrival order, each followed by "||". For example, lines A and B
	    	// give "A||B||", and no lines give "".
	    	String nmeaSummary = "";
	    	
	    	int curLine = 1;
	    	
	    	for (String nmeaLine : nmeaLines) {
	    		
	    		// At most 10 lines are joined with "||", but all stored lines are cleared,
	    		// including any beyond the tenth.
	    		if(curLine > 10) break;
	    		
	    		nmeaSummary += nmeaLine + "||";
	    		
	    		curLine++;
	    	}
	    	
	    	nmeaLines.clear();
	    		
	    	return nmeaSummary;
	    }

	    // *****************************************
	    // methods to parse a gps,nmea sentance
	    // *****************************************

	    /**
	     * Parses the latitude. The Format is (D)DDMM.MMMM.
	     *
	     * @param sLatitude
	     *            the latitude in the format (D)DDMM.MMMM.
	     * @param sOrientation
	     *            the orientation string which may be S (south) or N (north).
	     * @return the parsed latitude values as double.
	     */
	    public double parseNmeaLatitude(String sLatitude, String sOrientation) {
	        double result = 0;

	        // A missing value or orientation returns 0, which cannot be told apart from the
	        // equator.
	        if (sLatitude != null && sOrientation != null && !sLatitude.equals("") && !sOrientation
	                .equals("")) {

	            double dLatitude = Double.parseDouble(sLatitude);
	            // Splits (D)DDMM.MMMM into whole degrees and minutes. For example, 4807.038 gives
	            // 48 degrees and a remainder of 0.07038; dividing by 0.6 turns 7.038 minutes into
	            // 0.1173 degrees, so the result is 48.1173. An orientation other than "N" or "S"
	            // leaves the result at 0.
	            double dDegree = Math.floor(dLatitude / 100);
	            double dMinute = dLatitude / 100 - dDegree;
	            dDegree += dMinute / 0.6;

	            if (sOrientation.equals("S")) {
	                result = -dDegree; // south
	            }
	            else if (sOrientation.equals("N")) {
	                result = dDegree; // north
	            }
	        }

	        return result;
	    }

	    /**
	     * Parses the longitude. The Format is (D)DDMM.MMMM.
	     *
	     * @param sLongitude
	     *            the longitude in the format (D)DDMM.MMMM.
	     * @param sOrientation
	     *            the orientation string which may be W (west) or E (east).
	     * @return the parsed longitude values as double.
	     */
	    public double parseNmeaLongitude(String sLongitude, String sOrientation) {
	        double result = 0;

	        // Missing or unknown input gives 0 here as well.
	        if (sLongitude != null && sOrientation != null && !sLongitude.equals("") && !sOrientation
	                .equals("")) {

	            double dLongitude = Double.parseDouble(sLongitude);
	            // Same conversion as for latitude. For example, 01131.000 gives 11 degrees plus
	            // 0.31 / 0.6 = 0.5167, so 11.5167, negated for "W".
	            double dDegree = Math.floor(dLongitude / 100);
	            double dMinute = dLongitude / 100 - dDegree;
	            dDegree += dMinute / 0.6;

	            if (sOrientation.equals("W")) {
	                result = -dDegree; // west
	            }
	            else if (sOrientation.equals("E")) {
	                result = dDegree; // east
	            }
	        }

	        return result;
	    }

	    /**
	     * Parses the speed.
	     *
	     * @param sSpeed
	     *            the speed as String.
	     * @param sSpeedUnit
	     *            the speed unit. May be "N" (Knots), or "K" (kilometers per hour). All other values return 0.
	     * @return the parsed speed value (in meter per second) as float.
	     */
	    public float parseNmeaSpeed(String sSpeed, String sSpeedUnit) {
	        float result = 0;

	        if (sSpeed != null && sSpeedUnit != null && !sSpeed.equals("") && !sSpeedUnit.equals("")) {
	            // The value is first divided by 3.6 (km/h to m/s), then scaled by 1.852 for knots.
	            // For example, 10 knots gives 10 / 3.6 = 2.778, times 1.852 = 5.144 m/s.
	            float dSpeed = Float.parseFloat(sSpeed) / 3.6F;
	            if (sSpeedUnit.equals("K")) { // kilometers per hour
	                result = dSpeed;
	            }
	            else if (sSpeedUnit.equals("N")) { // knots
	                result = (1.852F * dSpeed);
	            }
	        }

	        return result;
	    }

	    /**
	     * Parses the time value (UTC) of the day into a timestamp.
	     *
	     * @param sTime
	     *            the time as String.
	     * @return the timestamp in milliseconds nearest to the current time with the given time of day, or 0 on error.
	     */
	    public long parseNmeaTime(String sTime) {
	        long result = 0;

	        // set the timezone we are receiving nmea data to utc
	        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss.SSS");
	        // GMT makes the parsed time of day come out as milliseconds since UTC midnight.
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

	        if (sTime != null && sTime != null) {
	            // The value is reformatted with "%010.3f" before parsing. For example, 92512.5
	            // becomes "092512.500", which reads as 09:25:12.500. The null Locale keeps the
	            // decimal separator a dot.
	            try {
	                // get the current time
	                long currentTime = System.currentTimeMillis();
	                // get the length of a day in milliseconds
	                long dayInMilliseconds = 1000 * 60 * 60 * 24;
	                // floor the current time to the lowest multiple of a day (midnight)
	                long midnightCurrentDay = currentTime - currentTime % dayInMilliseconds;

	                // localize the parsed time to the current day
	                long parsedMillisSincMidnight = sdf.parse(String
	                        .format((Locale) null, "%010.3f", Double.parseDouble(sTime))).getTime();

	                // For example, at 00:10 UTC a time of 235950 lands 23 h 49 min 50 s ahead.
	                // That is more than half a day, so a day is subtracted and the result is
	                // 23:59:50 of the previous day.
	                result = midnightCurrentDay + parsedMillisSincMidnight;

	                // consider also the previous and the next day to get the nearest value to the current time
	                if (result - currentTime > (dayInMilliseconds / 2)) {
	                    result -= dayInMilliseconds;
	                }
	                else if (currentTime - result > (dayInMilliseconds / 2)) {
	                    result += dayInMilliseconds;
	                }
	            }
	            catch (Exception e) {
	            }
	        }

	        // Returns 0 when the time cannot be parsed, because the exception is swallowed.
	        return result;
	    }

	    /**
	     * @param data
	     *            gps data message.
	     * @return checksum (as byte) for the data.
	     */
	    public byte computeChecksum(String data) {
	        // The NMEA checksum covers only the text between "$" and "*", so pass just that part.
	        // The result then matches the two hex digits after "*".
	        byte checksum = 0;
	        for (char c : data.toCharArray()) {
	            // XOR of every character, truncated to a byte. For example, "AB" gives 0x41 ^ 0x42
	            // = 0x03.
	            checksum ^= (byte) c;
	        }
	        return checksum;
	    }
	}
