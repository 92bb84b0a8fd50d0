/*
 * Holds a route's legs and a flat list of its points; the getters hand out the live lists, so
 * anything added through them or through addLeg and addPoint is seen through any reference to the
 * route.
 */
package com.jalvenex.gamelibrary.util.kml;

import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;

import java.util.ArrayList;

public class KmlRoute {

	private ArrayList<KmlLeg> legs = new ArrayList<KmlLeg>();
	private ArrayList<MapObjectLocation> points = new ArrayList<MapObjectLocation>();

	public ArrayList<KmlLeg> getLegs() {
		return legs;
	}

	public void setLegs(ArrayList<KmlLeg> legs) {
		this.legs = legs;
	}

	public ArrayList<MapObjectLocation> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<MapObjectLocation> points) {
		this.points = points;
	}
	
	public void addPoint(MapObjectLocation point) {
		points.add(point);
	}
	
	public void addLeg(KmlLeg leg) {
		legs.add(leg);
	}
	
}
