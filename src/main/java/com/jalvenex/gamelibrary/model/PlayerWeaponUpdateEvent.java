/*
 * Extends the player update with the weapon in use, the crosshair position and a list of target
 * map objects. It reports PLAYER_WEAPON_UPDATE from getType, so a receiver holding a
 * PlayerUpdateEvent knows it can cast to this class.
 */
package com.jalvenex.gamelibrary.model;

import com.google.android.gms.maps.model.LatLng;
import com.jalvenex.gamelibrary.connection.model.MapObject;
import com.jalvenex.gamelibrary.connection.model.Weapon;

import java.util.ArrayList;

public class PlayerWeaponUpdateEvent extends PlayerUpdateEvent {
	private Weapon weapon;
	private LatLng crosshairLocation;
	/**
	 * The list is stored as given, so later changes to the caller's list show through getTargets.
	 */
	private ArrayList<MapObject> targets;
	
	public PlayerWeaponUpdateEvent(Weapon weapon, LatLng playerLocation, LatLng crosshairLocation, double bearing, ArrayList<MapObject> targets){
		super(playerLocation, bearing);
		
		this.weapon = weapon;
		this.crosshairLocation = crosshairLocation;
		this.targets = targets;
	}

	public Weapon getWeapon() {
		return weapon;
	}

	public void setWeapon(Weapon weapon) {
		this.weapon = weapon;
	}

	public LatLng getCrosshairLocation() {
		return crosshairLocation;
	}

	public void setCrosshairLocation(LatLng crosshairLocation) {
		this.crosshairLocation = crosshairLocation;
	}
	
	public ArrayList<MapObject> getTargets() {
		return targets;
	}

	public void setTargets(ArrayList<MapObject> targets) {
		this.targets = targets;
	}

	/**
	 * True when the list holds at least one element; targets must be non-null here.
	 */
	public boolean hasTargets(){
		return targets.size() > 0;
	}

	@Override
	public int getType() {
		return PLAYER_WEAPON_UPDATE;
	}
}
