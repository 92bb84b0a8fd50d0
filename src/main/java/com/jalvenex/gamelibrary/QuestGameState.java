package com.jalvenex.gamelibrary;

import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMap;

import java.util.Date;
import java.util.UUID;

/**
 * Game progress that is serialized to JSON with Gson, including the parsed KML map; a new field
 * becomes part of the saved state.
 */
public class QuestGameState {
	public static final int STATE_IDLE = 0;
	public static final int STATE_SEARCH = 1;
	public static final int STATE_ASSIGNMENT = 2;
	public static final int STATE_DESCRIPTION = 3;
	public static final int STATE_DESCRIPTION_AFTER = 4;
	
	private String id;
	private KmlMap kmlMap;
	private MapObjectLocation location;
	private long gameStartTime;
	/**
	 * Distance in meters, compared with Location.distanceBetween results.
	 */
	private double maxRouteDeviation = 50;
	private MapObjectLocation minDeviationLatLng = null;
	private float minDeviation;
	/**
	 * Set to 0, not back to -1, when a deviation period ends.
	 */
	private long deviationStartTime = -1;
	private long deviationTime = 0;
	private long totalDeviationTime = 0;
	private boolean deviated = false;
	private int legState = STATE_IDLE;
	/**
	 * -1 means the start of the first leg has not been reached yet; getCurrentLeg returns null for
	 * it.
	 */
	private int currentLegIndex = -1;
	/**
	 * Distance in meters within which a map object counts as reached.
	 */
	private int triggerDistance = 50;	
	private int timerDuration;
	private long timerStartTime;
	private boolean timerActive = false;
	private boolean gameStarted = false;
	
	/**
	 * Used by Gson while restoring, so the saved id is kept rather than a new one made.
	 */
	public QuestGameState() { }
	
	public QuestGameState(boolean generateId) {
		if(generateId) {
			id = UUID.randomUUID().toString();
		}
	}

	/**
	 * @return the kmlMap
	 */
	public KmlMap getKmlMap() {
		return kmlMap;
	}

	/**
	 * @return the location
	 */
	public MapObjectLocation getLocation() {
		return location;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return gameStartTime;
	}

	public void setGameStarted(boolean started) {
		this.gameStarted = started;
		if(gameStarted) {
			this.gameStartTime = (new Date()).getTime();
		}
	}

	public boolean getGameStarted() {
		return this.gameStarted;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(MapObjectLocation location) {
		this.location = location;
	}

	/**
	 * @return the maxRouteDeviation
	 */
	public double getMaxRouteDeviation() {
		return maxRouteDeviation;
	}

	/**
	 * @param maxRouteDeviation the maxRouteDeviation to set
	 */
	public void setMaxRouteDeviation(double maxRouteDeviation) {
		this.maxRouteDeviation = maxRouteDeviation;
	}

	/**
	 * @return the minDeviationLatLng
	 */
	public MapObjectLocation getMinDeviationLatLng() {
		return minDeviationLatLng;
	}

	/**
	 * @param minDeviationLatLng the minDeviationLatLng to set
	 */
	public void setMinDeviationLatLng(MapObjectLocation minDeviationLatLng) {
		this.minDeviationLatLng = minDeviationLatLng;
	}

	/**
	 * @return the deviationTime
	 */
	public long getDeviationTime() {
		return deviationTime;
	}

	/**
	 * @param deviationTime the deviationTime to set
	 */
	public void setDeviationTime(long deviationTime) {
		this.deviationTime = deviationTime;
	}

	/**
	 * @return the minDeviation
	 */
	public float getMinDeviation() {
		return minDeviation;
	}

	/**
	 * @param minDeviation the minDeviation to set
	 */
	public void setMinDeviation(float minDeviation) {
		this.minDeviation = minDeviation;
	}

	// Convenience method for checking if currently deviated
	public boolean isDeviated() {
		return deviated;
	}

	/**
	 * @return the totalDeviationTime
	 */
	public long getTotalDeviationTime() {
		return totalDeviationTime;
	}

	/**
	 * @param totalDeviationTime the totalDeviationTime to set
	 */
	public void setTotalDeviationTime(long totalDeviationTime) {
		this.totalDeviationTime = totalDeviationTime;
	}

	/**
	 * @return the deviationStartTime
	 */
	public long getDeviationStartTime() {
		return deviationStartTime;
	}

	/**
	 * @param deviationStartTime the deviationStartTime to set
	 */
	public void setDeviationStartTime(long deviationStartTime) {
		this.deviationStartTime = deviationStartTime;
	}

	/**
	 * @return the triggerDistance
	 */
	public int getTriggerDistance() {
		return triggerDistance;
	}

	/**
	 * @param triggerDistance the triggerDistance to set
	 */
	public void setTriggerDistance(int triggerDistance) {
		this.triggerDistance = triggerDistance;
	}

	/**
	 * @return the timerActive
	 */
	public boolean isTimerActive() {
		return timerActive;
	}

	/**
	 * @param timerActive the timerActive to set
	 */
	public void setTimerActive(boolean timerActive) {
		this.timerActive = timerActive;
	}

	/**
	 * @param kmlMap the kmlMap to set
	 */
	public void setKmlMap(KmlMap kmlMap) {
		this.kmlMap = kmlMap;
	}
	
	/**
	 * @param deviated the deviated to set
	 */
	public void setDeviated(boolean deviated) {
		this.deviated = deviated;
	}
	
	// Convenience method for retrieving the current Leg
	public KmlLeg getCurrentLeg() {
		// Needs kmlMap to be set; an index outside the legs gives null rather than an exception.
		return (currentLegIndex >= 0 && currentLegIndex < kmlMap.getRoute().getLegs().size()) ? kmlMap.getRoute().getLegs().get(currentLegIndex) : null;
	}
	
	// Convenience method for checking if current Leg is last Leg
	public boolean isLastLeg() {
		// An index of -1 only counts as last on a route with no legs.
		return currentLegIndex >= kmlMap.getRoute().getLegs().size()-1;
	}
	
	// Convenience method for checking if currentLeg last MapObject is last total MapObject
	public boolean isLastMapObject() {
		// Throws if the current index gives no leg.
		return isLastLeg() && getCurrentLeg().isLastMapObject();
	}

	/**
	 * @return the currentLegIndex
	 */
	public int getCurrentLegIndex() {
		return currentLegIndex;
	}

	/**
	 * @param currentLegIndex the currentLegIndex to set
	 */
	public void setCurrentLegIndex(int currentLegIndex) {
		this.currentLegIndex = currentLegIndex;
	}
	
	/**
	 * @return next Leg
	 */
	public KmlLeg nextLeg() {
		// The index can move past the last leg, after which getCurrentLeg returns null.
		this.currentLegIndex++;
		setLegState(STATE_DESCRIPTION);
		return getCurrentLeg();
	}

	/**
	 * @return the legState
	 */
	public int getLegState() {
		return legState;
	}

	/**
	 * @param legState the legState to set
	 */
	public void setLegState(int legState) {
		// Before leaving search, the time spent searching is written to the current map object;
		// this needs a current leg.
		if(this.legState == STATE_SEARCH) {
			this.getCurrentLeg().getCurrentMapObject().setSearchDuration(timerDuration);
		}
		timerActive = true;
		// Every call restarts the leg timer, even when the new state matches the old one.
		timerStartTime = (new Date()).getTime();
		timerDuration = 0;
		this.legState = legState;
	}

	/**
	 * @return the timerStartTime
	 */
	public long getTimerStartTime() {
		return timerStartTime;
	}

	/**
	 * @param timerStartTime the timerStartTime to set
	 */
	public void setTimerStartTime(long timerStartTime) {
		this.timerStartTime = timerStartTime;
	}

	/**
	 * @return the timerDuration
	 */
	public int getTimerDuration() {
		return timerDuration;
	}

	/**
	 * @param timerDuration the timerDuration to set
	 */
	public void setTimerDuration(int timerDuration) {
		this.timerDuration = timerDuration;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

}
