package com.jalvenex.gamelibrary.util.kml;

import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;

/**
 * A point of a KML route named "route.leg" (a main object that bounds legs) or "route.leg.point" (an
 * object within a leg), with what the player sees and does there. Objects order by route, leg and
 * point. Times are in milliseconds.
 */
public class KmlMapObject implements Comparable<KmlMapObject> {
	private String title;
	/**
	 * Read only by compareTo.
	 */
	private int routeNumber;
	private int legNumber;
	private int pointNumber;
	private String description;
	private String descriptionAfter;
	private String qrCode;
	/**
	 * In milliseconds, like searchDuration.
	 */
	private int searchTime;
	private String assignment;
	private int assignmentTime;
	private String photo;
	private String video;
	private MapObjectLocation latLng;
	private double height;
	/** How long the player searched here, measured during play. */
	private int searchDuration;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public int getLegNumber() {
		return legNumber;
	}

	public void setLegNumber(int legNumber) {
		this.legNumber = legNumber;
	}

	public int getPointNumber() {
		return pointNumber;
	}

	public void setPointNumber(int pointNumber) {
		this.pointNumber = pointNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionAfter() {
		return descriptionAfter;
	}

	public void setDescriptionAfter(String descriptionAfter) {
		this.descriptionAfter = descriptionAfter;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public int getSearchTime() {
		return searchTime;
	}

	public void setSearchTime(int searchTime) {
		this.searchTime = searchTime;
	}

	public String getAssignment() {
		return assignment;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	public int getAssignmentTime() {
		return assignmentTime;
	}

	public void setAssignmentTime(int assignmentTime) {
		this.assignmentTime = assignmentTime;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public MapObjectLocation getLatLng() {
		return latLng;
	}

	public void setLatLng(MapObjectLocation latLng) {
		this.latLng = latLng;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setSearchDuration(int searchDuration) {
		this.searchDuration = searchDuration;
	}

	@Override
	public int compareTo(KmlMapObject other) {
		// Orders by route, then leg, then point. Integer.compare avoids the overflow a subtraction
		// could cause. Other fields are ignored, so two different objects with the same three
		// numbers compare as 0 even though equals is identity. A TreeSet would keep only one of
		// them.
		if (routeNumber != other.routeNumber) {
			return Integer.compare(routeNumber, other.routeNumber);
		}
		if (legNumber != other.legNumber) {
			return Integer.compare(legNumber, other.legNumber);
		}
		return Integer.compare(pointNumber, other.pointNumber);
	}

	/** The result line of the finished screen: the time searched here. */
	@Override
	public String toString() {
		// Shows whole seconds, rounded down: 12500 ms shows 12 s. Zero or less gives an empty
		// line.
		return searchDuration > 0 ? "Zoektijd: " + searchDuration / 1000 + " s" : "";
	}
}
