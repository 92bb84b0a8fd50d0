/*
 * Describes one object placed on the map, identified by a string id that alone decides equality
 * and hashing. Because of this, sets and map keys that hold MapObject treat two instances with the
 * same id as one. The other fields carry display and behaviour settings. By default an object is
 * shootable and range-checked but not targetable, with a radius of 10.
 */
package com.jalvenex.gamelibrary.connection.model;

public class MapObject {

    private String id;
    private String type;
    private String description;
    private String icon;
    private MapObjectLocation location;
    private String resourceId;
    private String name;
    private boolean shootable = true;
    private int radius = 10;
    private boolean checkInRange = true;
    private boolean targetable = false;
    //if true then the map obejct disapears after the interaction
    private boolean afterInteractionDisappear = false;

    public MapObjectLocation getLocation() {
        return location;
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public void setLocation(MapObjectLocation location) {
        this.location = location;
    }

    /**
     * Changing the id of an object already stored in a HashSet, or used as a HashMap key, changes
     * its hash, so set the id before storing the object.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Equal only when both ids are non-null and match; an object whose id is null is not equal
     * even to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MapObject) {
            MapObject mo = (MapObject) obj;

            String id2 = mo.getId();
            return (id2 != null && this.id != null && this.id.equals(id2));

        } else
            return false;
    }

    /**
     * Hashes on the id alone to stay consistent with equals; the id must be set before the object
     * goes into a hash-based collection.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShootable() {
        return shootable;
    }

    public void setShootable(boolean shootable) {
        this.shootable = shootable;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isCheckInRange() {
        return checkInRange;
    }

    public void setCheckInRange(boolean checkInRange) {
        this.checkInRange = checkInRange;
    }

    public boolean isTargetable() {
        return targetable;
    }

    public void setTargetable(boolean targetable) {
        this.targetable = targetable;
    }

    public boolean isAfterInteractionDisappear() {
        return afterInteractionDisappear;
    }

    public void setAfterInteractionDisappear(boolean afterInteractionDisappear) {
        this.afterInteractionDisappear = afterInteractionDisappear;
    }
}
