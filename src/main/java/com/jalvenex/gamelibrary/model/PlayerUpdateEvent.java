/*
 * An event that carries a player's map position and bearing. Subclasses override its type code, so
 * receivers can branch on getType instead of testing classes.
 */
package com.jalvenex.gamelibrary.model;

import com.google.android.gms.maps.model.LatLng;

public class PlayerUpdateEvent {
	/**
	 * These are the codes getType returns; PLAYER_WEAPON_UPDATE belongs to the subclass that adds
	 * weapon data.
	 */
	public static final int PLAYER_UPDATE = 0;
	public static final int PLAYER_WEAPON_UPDATE = 1;
	
	private LatLng playerLocation;
	private double bearing;
	
	public PlayerUpdateEvent(LatLng playerLocation, double bearing){
		this.playerLocation = playerLocation;
		this.bearing = bearing;
	}

	public LatLng getPlayerLocation() {
		return playerLocation;
	}

	public void setPlayerLocation(LatLng playerLocation) {
		this.playerLocation = playerLocation;
	}

	public double getBearing() {
		return bearing;
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}
	public int getType(){
		return PLAYER_UPDATE;
	}
}
