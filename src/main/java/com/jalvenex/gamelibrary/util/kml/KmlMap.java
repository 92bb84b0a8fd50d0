/*
 * Names a parsed map and holds its route; the route must be set before either list method is
 * called, since both walk its legs.
 */
package com.jalvenex.gamelibrary.util.kml;

import java.util.ArrayList;

public class KmlMap {

	private KmlRoute route;
	private String name;

	public KmlMap(String name) {
		this.setName(name);
	}
	
	public ArrayList<KmlMapObject> getAllMapObjects() {
		ArrayList<KmlMapObject> o = new ArrayList<KmlMapObject>();

		for (KmlLeg leg : route.getLegs()) {
			o.addAll(leg.getMapObjects());
		}
		
		return o;
	}
	
	/**
	 * Collects only the first object of each leg, so an empty leg makes this throw.
	 */
	public ArrayList<KmlMapObject> getMapObjects() {
		ArrayList<KmlMapObject> o = new ArrayList<KmlMapObject>();

		for (KmlLeg leg : route.getLegs()) {
			o.add(leg.getStartMapObject());
		}
		
		return o;
	}
	
	public KmlRoute getRoute() {
		return route;
	}

	public void setRoute(KmlRoute route) {
		this.route = route;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
