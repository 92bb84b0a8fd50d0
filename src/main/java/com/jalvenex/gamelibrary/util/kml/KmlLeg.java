/*
 * Keeps an ordered list of map objects with a cursor into it, plus a separate list of route
 * points. The cursor starts at the first object and moves only through nextMapObject, which has no
 * bound check. Callers therefore check isLastMapObject before advancing, and getCurrentMapObject
 * throws once the cursor passes the end.
 */
package com.jalvenex.gamelibrary.util.kml;

import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;

import java.util.ArrayList;

public class KmlLeg {

	private ArrayList<KmlMapObject> mapObjects = new ArrayList<KmlMapObject>();
	private ArrayList<MapObjectLocation> route = new ArrayList<MapObjectLocation>();
	private int mapObjectIndex = 0;

	public ArrayList<MapObjectLocation> getRoute() {
		return route;
	}

	public KmlMapObject getCurrentMapObject() {
		return mapObjects.get(mapObjectIndex);
	}
	
	public void addRoutePoint(MapObjectLocation location) {
		route.add(location);
	}
	
	public ArrayList<KmlMapObject> getMapObjects() {
		return mapObjects;
	}
	
	public KmlMapObject getNextMapObject() {
		KmlMapObject result = null;
		
		if (mapObjectIndex < mapObjects.size() - 1) {

			result = mapObjects.get(mapObjectIndex + 1);
		}
		
		return result;
	}
	
	public void nextMapObject() {
		mapObjectIndex++;
	}

	public KmlMapObject getStartMapObject() {
		return mapObjects.get(0);
	}
	
	public void addMapObject(KmlMapObject mapObject) {
		mapObjects.add(mapObject);
	}
	
	public KmlMapObject getEndMapObject() {
		return mapObjects.get(mapObjects.size() - 1);
	}


	public boolean isLastMapObject() {
		return mapObjectIndex >= mapObjects.size() - 1;
	}

	/**
	 * Returns the objects between the first and the last, or null when there are two or fewer;
	 * with four objects it returns indexes 1 and 2.
	 */
	public ArrayList<KmlMapObject> getSubMapObjects() {
		ArrayList<KmlMapObject> objects = null;
		
		if (mapObjects.size() > 2) {
			objects = new ArrayList<KmlMapObject>();
			for (int i = 1; i < mapObjects.size() - 1; i++) {
				objects.add(mapObjects.get(i));
			}
		}
		
		return objects;
	}
}
