/*
 * Runs a location-driven quest game as a bound service. On creation it resumes the game state
 * saved as JSON in shared preferences, or else starts a game from the "map" preference. Starting a
 * game parses that map file in the background, and the location client connects only once parsing
 * completes. Each location fix advances leg progress, measures route deviation and pushes the
 * state to registered listeners. A handler task ticks every second to advance timed leg states,
 * save the state and notify listeners, and a change to the "map" preference restarts the game.
 */
package com.jalvenex.gamelibrary;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMap;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;
import com.jalvenex.gamelibrary.util.kml.KmlParser;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class QuestGameService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
	KmlParser.OnKmlParseCompleteListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Receives the service's live state object itself, on each location fix, each timer tick while
	 * a game exists, after a map is parsed, and once on registration.
	 */
	public interface OnQuestGameServiceListener {
		public void onUpdate(QuestGameState state);
	}
	
	/**
	 * Hands bound clients the service instance directly, so they call its methods in the same
	 * process.
	 */
	public class ServiceBinder extends Binder {
		private QuestGameService gameService;
		public ServiceBinder(QuestGameService gameService) {
			this.gameService = gameService;
		}
		public QuestGameService getService() {
			return gameService;
		}
	}
		
	private LocationClient locationClient;
	/**
	 * Null means no game is running; while set, it is written under the "state" preference key on
	 * each started tick and on destroy.
	 */
	private QuestGameState state;
	private SharedPreferences preferences;
	private ServiceBinder binder;
	private KmlParser kmlParser;
	private String activeMap;
	private ArrayList<OnQuestGameServiceListener> listeners;
	private UpdateRunnable updateRunnable;
	private Handler handler;
	private MediaPlayer mediaPlayer;	
	/**
	 * Kept so stopDeviatedSound can remove the pending repeat of the off-route alert.
	 */
	private Runnable deviatedRunnable;
	
	@Override
	public void onCreate() {		
		// With false, defaults from pref_general are written only if they were never applied, so
		// the reads below already see default values.
		PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);	
		binder = new ServiceBinder(this);
		handler = new Handler();
		listeners = new ArrayList<OnQuestGameServiceListener>();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		String stateJson = preferences.getString("state", null);
		if(stateJson != null) {
			// A restored state already carries its parsed map, so the client connects without
			// parsing again; when Gson yields no object, a fresh game starts instead.
			state = new Gson().fromJson(stateJson, QuestGameState.class);
			if(state != null) {
				Log.v("STATE", stateJson);
				startLocationClient();
			} else {
				startGame(preferences.getString("map", null));
			}
		} else {
			startGame(preferences.getString("map", null));
		}			
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		updateRunnable = new UpdateRunnable();
		// The tick runs for the whole service lifetime, and each tick skips its work while no game
		// exists.
		startTimer();
		super.onCreate();
	}
	
	private void startLocationClient() {
		locationClient = new LocationClient(this, this, this);
		locationClient.connect();
	}
	
	/**
	 * Updates are removed only from a connected client; nulling the field makes setMockLocation
	 * and preference changes treat the client as absent.
	 */
	private void stopLocationClient() {
		if(locationClient != null) {
			if(locationClient.isConnected()) {
				locationClient.removeLocationUpdates(this);
			}
			locationClient.disconnect();
			locationClient = null;
		}
	}
	
	public void resetGame() {
		startGame(preferences.getString("map", null));
	}
	
	/**
	 * Any running game is stopped first, which also deletes its saved state; a null or empty map
	 * leaves state null. The new state has no map until onKmlParseComplete, which is why the
	 * client is not connected here.
	 */
	public void startGame(String map) {
		if(state != null) {			
			stopGame();
		}
        if(map != null && map.length() > 0) {
        	activeMap = map;
			state = new QuestGameState(true);
			kmlParser = new KmlParser(this);
			kmlParser.execute(new File(InfoHelper.getMainDirectory(this), "/" + map));
        }
	}

	public void stopGame() {
		// The client is stopped before state is cleared, so no further fix reaches
		// onLocationChanged for this game.
		stopLocationClient();
		// The off-route warning ends with the game.
		stopDeviatedSound();
		state = null;
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("state");
		editor.commit();
	}
	
	@Override
	public void onDestroy() {
		// Timer and alert callbacks are removed before the player is released, so neither can play
		// on a released player; the state is saved last so the next onCreate resumes it.
		stopTimer();
		stopLocationClient();
		stopDeviatedSound();
		mediaPlayer.release();
		if(state != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("state", new Gson().toJson(state));
			editor.commit();
		}		
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Does nothing without a state or without a connected location client, as while the map is
	 * still being parsed.
	 */
	public void setMockLocation(LatLng latLng) {
		if(state != null && locationClient != null && locationClient.isConnected()) {
			Location location = new Location("GPS_MOCK_PROVIDER");
			location.setLatitude(latLng.latitude);
			location.setLongitude(latLng.longitude);
			location.setTime(System.currentTimeMillis());
			// An accuracy of 5 meters; the makeComplete call below is looked up by reflection, and
			// where lookup or call fails the exception is ignored and the location is used as
			// built.
			location.setAccuracy(5);
			
			try {
				Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
				if (locationJellyBeanFixMethod != null) {
					locationJellyBeanFixMethod.invoke(location);
				}
			} catch(Exception e) { }
			
			locationClient.setMockLocation(location);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.v("QuestGameService", "Connection Failed");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Requests a high-accuracy fix every 1000 ms, at no faster rate.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(1000);
		locationClient.requestLocationUpdates(locationRequest, this);
		// Mock mode follows the developerMode preference, which lets fixes from setMockLocation
		// take the place of real ones.
		locationClient.setMockMode(preferences.getBoolean("developerMode", false));
	}

	@Override
	public void onDisconnected() {
		locationClient = null;		
	}

	@Override
	public void onLocationChanged(Location location) {
		// The position is stored first; updateLocation may switch legs, so deviation is then
		// measured against the route of the possibly new current leg before listeners are told.
		state.setLocation(new MapObjectLocation(location.getLatitude(), location.getLongitude()));
		updateLocation();
		updateDeviation();
		postState();
	}

	@Override
	public void onKmlParseComplete(KmlMap dataSet) {
		// The map is attached before the client connects, so no fix arrives while the state has no
		// map.
		state.setKmlMap(dataSet);
		startLocationClient();
		postState();
	}
	
	private void postState() {
		if(state != null) {
			for(OnQuestGameServiceListener l : listeners) {
				l.onUpdate(state);
			}
		}
	}

	@Override
	public void onKmlParseFailed() {
		Log.v("KML", "KML parse failed");
	}
	
	public QuestGameState getState() {
		return this.state;
	}
	
	public void setState(QuestGameState state) {
		this.state = state;
	}
	
	public void registerListener(OnQuestGameServiceListener l) {
		// A new listener gets the state at once instead of waiting up to a second for the next
		// tick.
		listeners.add(l);
		if(state != null) {
			l.onUpdate(state);
		}
	}
	
	public void unregisterListener(OnQuestGameServiceListener l) {
		listeners.remove(l);
	}

	/**
	 * Reposts itself every 1000 ms on the service's handler until stopTimer removes it.
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			if(state != null) {
				updateTimer();
				for(OnQuestGameServiceListener l : listeners) {
					l.onUpdate(state);
				}
			}
			handler.postDelayed(this, 1000);
		}
	}
	
	private void updateTimer() {
		if(state.getGameStarted()) {
			// Elapsed milliseconds since the leg state last changed: a timer started at 10,000 and
			// read at 70,000 gives 60,000.
			state.setTimerDuration((int) (new Date().getTime() - state.getTimerStartTime()));	
			if(state.getLegState() == QuestGameState.STATE_SEARCH) {
				// Search moves to assignment, and assignment to description-after, once their
				// times pass; setLegState restarts the timer, so the next phase counts from zero.
				// Description states change only through location in updateLocation.
				if(state.getTimerDuration() >= state.getCurrentLeg().getCurrentMapObject().getSearchTime()) {
					state.setLegState(QuestGameState.STATE_ASSIGNMENT);
				}
			} else if(state.getLegState() == QuestGameState.STATE_ASSIGNMENT) {
				if(state.getTimerDuration() >= state.getCurrentLeg().getCurrentMapObject().getAssignmentTime()) {
					state.setLegState(QuestGameState.STATE_DESCRIPTION_AFTER);
				}
			}
			if(state != null) {
				// Saving every tick keeps stored progress at most about a second behind if the
				// process is killed.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("state", new Gson().toJson(state));
				editor.commit();
			}
		}
	}
	
	private void updateDeviation() {
		MapObjectLocation location = state.getLocation();		
		if(state.getCurrentLeg() != null) {
			float[] results = new float[1];
			// Starting at Float.MAX_VALUE lets the first route point always win; with an empty
			// route the value stays there and counts as off-route.
			float minDeviation = Float.MAX_VALUE;
			MapObjectLocation minDeviationLatLng = null;
			for(MapObjectLocation l : state.getCurrentLeg().getRoute()) {
				Location.distanceBetween(l.getLatitude(), l.getLongitude(), location.getLatitude(), location.getLongitude(), results);
				if(results[0] < minDeviation) {
					minDeviation = results[0];
					minDeviationLatLng = l;
				}
			}
			// Nearest route point by straight-line distance in meters, against the state's limit.
			// Leaving starts an episode and the alert, staying out updates its length, and
			// returning adds it to the total: leaving at 100,000 and returning at 130,000 adds
			// 30,000 ms.
			if(minDeviation > state.getMaxRouteDeviation()) {
				if(!state.isDeviated()) {
					state.setDeviationStartTime((new Date()).getTime());	
					state.setDeviated(true);
					startDeviatedSound();
				} else {
					state.setDeviationTime((new Date()).getTime() - state.getDeviationStartTime());
				}
			} else {
				if(state.isDeviated()) {
					state.setTotalDeviationTime((new Date()).getTime() - state.getDeviationStartTime() + state.getTotalDeviationTime());		
					state.setDeviationTime(0);				
					state.setDeviationStartTime(0);	
					state.setDeviated(false);	
					stopDeviatedSound();		
				}
			}			
			state.setMinDeviation(minDeviation);
			state.setMinDeviationLatLng(minDeviationLatLng);
		}
	}
	
	private void startDeviatedSound() {
		// Plays the alert at once, then every 5 seconds; the deviated check ends the loop even if
		// nothing removes the callback.
		deviatedRunnable = new Runnable() {
			@Override
			public void run() {
				playSound(R.raw.outsideroute);
				if(state.isDeviated()) {
					handler.postDelayed(this, 5000);
				}
			}			
		};
		handler.post(deviatedRunnable);
	}
	
	private void stopDeviatedSound() {
		handler.removeCallbacks(deviatedRunnable);
		deviatedRunnable = null;
	}
	
	private void updateLocation() {
		MapObjectLocation location = state.getLocation();		
		KmlLeg leg = state.getCurrentLeg();
		// Before the first leg the index is -1 and there is no current leg, so reaching the first
		// leg's start object begins leg 0. In search or assignment states, position is ignored
		// until the timer moves the leg on.
		if(state.getCurrentLeg() != null) {
			if(state.getLegState() == QuestGameState.STATE_DESCRIPTION || state.getLegState() == QuestGameState.STATE_DESCRIPTION_AFTER) {
				// Reaching the current leg's end object moves to the next leg, unless this is the
				// last leg; otherwise reaching the next map object advances within the leg. A null
				// next object never counts as reached.
				if(!state.isLastLeg() && inMapObjectRadius(location, leg.getEndMapObject())) {
					state.nextLeg(); // next leg
					// leg still refers to the finished leg, and its end object sets the first
					// state of the new leg; an object with a QR code but no assignment keeps the
					// description state set by nextLeg.
					initLegState(leg.getEndMapObject());
					playSound(R.raw.tadaa);
				} else {
					if(inMapObjectRadius(location, leg.getNextMapObject())) {
						leg.nextMapObject(); // next mapobject
						initLegState(leg.getCurrentMapObject());
						playSound(R.raw.tadaa);
					}	
				}
			}
		} else {
			KmlLeg firstLeg = state.getKmlMap().getRoute().getLegs().get(0);
			KmlMapObject startObject = firstLeg.getStartMapObject();
			if(inMapObjectRadius(location, startObject)) {
				initLegState(startObject);
				state.setCurrentLegIndex(0);
				playSound(R.raw.tadaa);
			}
		}
	}
	
	private void playSound(int resourceId) {
		try {
			// The player is reset, the only way back to a state that takes a new source; failures
			// are ignored, so a sound that cannot play never stops the game logic.
			mediaPlayer.reset();
			AssetFileDescriptor afd = getResources().openRawResourceFd(resourceId);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			afd.close();
			mediaPlayer.prepare();
			mediaPlayer.start(); 
		} catch(Exception e) {			
		}
	}
	
	private void initLegState(KmlMapObject m) {
		// No QR code and no assignment gives description, and an assignment alone gives
		// assignment; both give search. A QR code without an assignment leaves the leg state
		// unchanged.
		if(m.getQrCode() == null && m.getAssignment() == null) {
			state.setLegState(QuestGameState.STATE_DESCRIPTION);
		} else if(m.getQrCode() == null && m.getAssignment() != null) {
			state.setLegState(QuestGameState.STATE_ASSIGNMENT);
		} else if(m.getQrCode() != null && m.getAssignment() != null) {
			state.setLegState(QuestGameState.STATE_SEARCH);
		} 
	}
	
	private void startTimer() {
		handler.post(updateRunnable);
	}
	
	private void stopTimer() {
		handler.removeCallbacks(updateRunnable);
	}
	
	// MapObject -> Location
	private boolean inMapObjectRadius(MapObjectLocation location, KmlMapObject mapObject) {
		// Strictly closer than the state's trigger distance in meters: at a trigger distance of
		// 50, 49.9 m is inside and 50 m is not; a null object is never inside.
		boolean inRadius = false;
		if(mapObject != null) {
			float[] results = new float[1];
			MapObjectLocation l = mapObject.getLatLng();
			Location.distanceBetween(l.getLatitude(), l.getLongitude(), location.getLatitude(), location.getLongitude(), results);
			inRadius = results[0] < state.getTriggerDistance();			
		}
		return inRadius;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("developerMode")) {
			// onConnected applies the preference once the client is connected
			if(locationClient != null && locationClient.isConnected()) {
				locationClient.setMockMode(sharedPreferences.getBoolean(key, false));
			}
		} else if(key.equals("map")) {
			startGame(preferences.getString(key, null));
		}		
	}

}
